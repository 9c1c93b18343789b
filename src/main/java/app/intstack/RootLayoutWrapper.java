/*
 * Coordinator for a layout node that measures by running the node's measure policy, answers
 * intrinsic-size queries through its intrinsics policy, draws placed children in z order and
 * passes hit tests to placed children from topmost down. A Delegate exists from construction when
 * the node has a lookahead root, or later via ensureDelegate, and getAlignmentLine hands off to it
 * when present. Measure, place and alignment paths share state with the node's measureDelegate:
 * measure resets each child's usage, placing notifies it, and alignment queries set its pending
 * flags.
 */
package app.intstack;

import container.MutableVector;
import diagnostics.Checks;
import drawlayer.DrawLayer;
import functions.SingleArgFunction;
import graphics.Canvas;
import graphics.ColorValues;
import graphics.RectUtils;
import layout.AlignmentKey;
import layout.MeasurePolicy;
import layout.PlacementResult;
import measuring.IntrinsicsPolicy;
import modifier.ModifierNode;
import paint.PaintBrush;
import platform.HostView;
import semantics.SemanticsConfig;

public final class RootLayoutWrapper extends NodeCoordinator {
    /**
     * One paint shared by every instance and used only to outline bounds in draw; the static block
     * gives it the highlight color, a 1-pixel stroke and style value 1.
     */
    public static final PaintBrush sharedPaint;
    /**
     * Head modifier node with kind set 0, so any bitwise kind test on it fails; its
     * ownerCoordinator points back to this wrapper.
     */
    public final NodeState nodeState;
    /**
     * Not final because ensureDelegate may create it after construction; null means
     * getAlignmentLine uses the measure delegate path.
     */
    public Delegate delegate;

    static {
        // Configured once at class load, so every instance drawing bounds reuses this same object.
        PaintBrush androidPaint = RectUtils.createPaint();
        androidPaint.setColor(ColorValues.highlight);
        androidPaint.setStrokeWidth(1.0f);
        androidPaint.setStyle(1);
        sharedPaint = androidPaint;
    }

    public RootLayoutWrapper(LayoutNode node) {
        super(node);
        NodeState headNode = new NodeState();
        headNode.kindSet = 0;
        this.nodeState = headNode;
        headNode.ownerCoordinator = this;
        // Built eagerly only when the node already has a lookahead root; other nodes get one
        // lazily from ensureDelegate.
        this.delegate = node.lookaheadRoot != null ? new Delegate(this) : null;
    }

    @Override
    public final void ensureDelegate() {
        // Repeat calls keep the existing Delegate instead of replacing it.
        if (this.delegate == null) {
            this.delegate = new Delegate(this);
        }
    }

    @Override
    public final BaseDelegate getDelegate() {
        return this.delegate;
    }

    @Override
    public final ModifierNode getNodeState() {
        return this.nodeState;
    }

    /**
     * Each intrinsic query takes a snapshot from the node's intrinsics policy and calls its
     * measure policy with the snapshot node's chain coordinator and layout direction, so the
     * answer comes from that node rather than this wrapper.
     */
    @Override
    public final int measureMinWidth(int height) {
        IntrinsicsPolicy snapshot = layoutNode.intrinsicsPolicy();
        MeasurePolicy measurePolicy = snapshot.policy();
        LayoutNode root = (LayoutNode) snapshot.node;
        return measurePolicy.minIntrinsicWidth((NodeCoordinator) root.chain.coordinator, root.getLayoutDirection(), height);
    }

    /**
     * Decides whether this node takes part, whether the pointer counts as a hit, then tries placed
     * children from topmost to bottommost and restores hitDepth when done.
     */
    @Override
    public final void hitTestChildren(HitTestSource hitTestSource, long pointerPosition, HitTestResult hitTestResult, int depth, boolean isLayoutEntity) {
        boolean shouldRecordMeasurement;
        boolean hit;
        // Source kind 1 always takes part; any other kind is skipped only when the collapsed
        // semantics exist and are clearing.
        switch (hitTestSource.kind) {
            case 1:
                shouldRecordMeasurement = true;
                break;
            default:
                SemanticsConfig semantics = this.layoutNode.getCollapsedSemantics();
                shouldRecordMeasurement = !(semantics != null && semantics.clearingSemantics);
                break;
        }
        if (shouldRecordMeasurement) {
            // Masking off the sign keeps only finite distances: 3.5f has bits 0x40600000, below
            // 0x7f800000, while Infinity equals it and NaN is above it. The slack applies only at
            // depth 1.
            if (isPointerInBounds(pointerPosition)) {
                hit = true;
            } else if (depth == 1 && (Float.floatToRawIntBits(distanceInTouchTarget(pointerPosition, touchTargetSize())) & Integer.MAX_VALUE) < 0x7f800000) {
                // Finite distance to the enlarged touch target still counts as a hit
                hit = true;
                // Children then receive isLayoutEntity as false for a hit that lands only in the
                // enlarged target.
                isLayoutEntity = false;
            } else {
                hit = false;
            }
        } else {
            hit = false;
        }
        if (hit) {
            int previousDepth = hitTestResult.hitDepth;
            // Iterating from the last index tries the topmost child first; with z order [a, b, c],
            // c is tested before b and a.
            MutableVector children = this.layoutNode.zSortedChildren();
            Object[] objArr = children.content;
            childLoop:
            for (int i = children.size - 1; i >= 0; i--) {
                LayoutNode child = (LayoutNode) objArr[i];
                boolean isPlaced = child.isPlaced();
                if (isPlaced) {
                    // Kind 1 hands the unchanged pointer and depth to the child; other kinds
                    // convert the pointer into the child's coordinates and restart at depth 1.
                    switch (hitTestSource.kind) {
                        case 1:
                            child.hitTest(pointerPosition, hitTestResult, depth, isLayoutEntity);
                            break;
                        default:
                            NodeChain chain = child.chain;
                            long nestedPointer = ((NodeCoordinator) chain.coordinator).fromParentPosition(pointerPosition);
                            ((NodeCoordinator) chain.coordinator).performHitTest(hitTestSource, nestedPointer, hitTestResult, 1, isLayoutEntity);
                            break;
                    }
                    long focusResult = hitTestResult.bestHitDistance();
                    // A negative best distance that is in a layer and not in expanded bounds means
                    // this child was hit directly; only then can the loop stop before lower
                    // siblings.
                    if (HitTestUtils.distanceValue(focusResult) < 0.0f && HitTestUtils.isInLayer(focusResult) && !HitTestUtils.isInExpandedBounds(focusResult)) {
                        NodeCoordinator coordinator = (NodeCoordinator) child.chain.coordinator;
                        ModifierNode node = coordinator.headNode(NodeKind.kindMask(16));
                        // Without an attached node of kind mask 16 on the child, the direct hit
                        // ends the search over siblings.
                        if (node == null || !node.isAttached) {
                            break;
                        }
                        if (!node.child.isAttached) {
                            Checks.illegalState("visitLocalDescendants called on an unattached node");
                        }
                        ModifierNode node2 = node.child;
                        if ((node2.kindSet & 0x10) != 0) {
                            // Walks local descendants whose aggregate mask has bit 0x10, expanding
                            // delegating nodes through their delegate lists; a single matching
                            // delegate child is descended into directly, while several are queued
                            // in vec and popped one by one.
                            for (ModifierNode node3 = node2; node3 != null; node3 = node3.next) {
                                if ((node3.aggregateChildMask & 0x10) != 0) {
                                    ModifierNode node4 = node3;
                                    MutableVector vec = null;
                                    while (node4 != null) {
                                        if (node4 instanceof FocusFinder) {
                                            if (((FocusFinder) node4).isHandled()) {
                                                // A handled FocusFinder moves hitDepth to the last
                                                // recorded entry and goes on to the next lower child
                                                // instead of stopping.
                                                hitTestResult.hitDepth = hitTestResult.values.count - 1;
                                                continue childLoop;
                                            }
                                        } else if ((node4.aggregateChildMask & 0x10) != 0 && node4 instanceof ModifierNodeDelegate) {
                                            ModifierNode child2 = ((ModifierNodeDelegate) node4).delegateHead;
                                            int count = 0;
                                            for (; child2 != null; child2 = child2.next) {
                                                if ((child2.aggregateChildMask & 0x10) != 0) {
                                                    if (++count == 1) {
                                                        node4 = child2;
                                                    } else {
                                                        if (vec == null) {
                                                            vec = new MutableVector(new ModifierNode[16]);
                                                        }
                                                        if (node4 != null) {
                                                            vec.add(node4);
                                                            node4 = null;
                                                        }
                                                        vec.add(child2);
                                                    }
                                                }
                                            }
                                            if (count == 1) {
                                                continue;
                                            }
                                        }
                                        node4 = HitTestUtils.pop(vec);
                                    }
                                }
                            }
                        }
                        // No handled FocusFinder was found, so the directly hit child blocks all
                        // siblings below it.
                        break;
                    }
                }
            }
            // Restoring the saved depth undoes any change made while children were tried.
            hitTestResult.hitDepth = previousDepth;
        }
    }

    /**
     * Same path as measureMinWidth, using maxIntrinsicWidth for the given height.
     */
    @Override
    public final int measureMaxWidth(int height) {
        IntrinsicsPolicy snapshot = layoutNode.intrinsicsPolicy();
        MeasurePolicy measurePolicy = snapshot.policy();
        LayoutNode root = (LayoutNode) snapshot.node;
        return measurePolicy.maxIntrinsicWidth((NodeCoordinator) root.chain.coordinator, root.getLayoutDirection(), height);
    }

    /**
     * Same path as measureMinWidth, using minIntrinsicHeight for the given width.
     */
    @Override
    public final int measureMinHeight(int width) {
        IntrinsicsPolicy snapshot = layoutNode.intrinsicsPolicy();
        MeasurePolicy measurePolicy = snapshot.policy();
        LayoutNode root = (LayoutNode) snapshot.node;
        return measurePolicy.minIntrinsicHeight((NodeCoordinator) root.chain.coordinator, root.getLayoutDirection(), width);
    }

    @Override
    public final void draw(Canvas canvas, DrawLayer layer) {
        // Placed children are drawn from index 0 upward, so later ones paint over earlier ones;
        // the owner is also cast to HostView to read the bounds setting.
        LayoutNode layoutNode = this.layoutNode;
        NodeOwner owner = OwnerLookup.requireOwner(layoutNode);
        MutableVector list = layoutNode.zSortedChildren();
        int size = list.size;
        Object[] arr = list.content;
        int i = 0;
        while (i < size) {
            Object item = arr[i];
            LayoutNode node = (LayoutNode) item;
            boolean isPlaced = node.isPlaced();
            if (isPlaced) {
                node.render(canvas, layer);
            }
            i++;
        }
        boolean shouldShowBounds = ((HostView) owner).getShowLayoutBounds();
        if (shouldShowBounds) {
            // Width sits in the high 32 bits and height in the low 32: a 100x40 size gives a
            // rectangle from (0.5, 0.5) to (99.5, 39.5), centering the 1-pixel stroke on the edge
            // pixels.
            long bounds = this.measuredSize;
            float right = (float) ((int) (bounds >> 32)) - 0.5f;
            float bottom = (float) ((int) (bounds & 4294967295L)) - 0.5f;
            float yOffset = 0.5f;
            float left = 0.5f;
            canvas.drawRect(left, yOffset, right, bottom, sharedPaint);
        }
    }

    @Override
    public final void placeWithLayer(long position, float zIndex, SingleArgFunction layerBlock) {
        // The measure delegate is told of placement only after placeSelf, and not at all while
        // shallow placing is set.
        placeSelf(position, zIndex, layerBlock);
        boolean placingShallow = shallowPlacing;
        if (!placingShallow) {
            layoutNode.layoutDelegate.measureDelegate.onNodePlaced();
        }
    }

    @Override
    public final PlacementResult measure(long constraints) {
        // Every child's usage is reset to NotUsed in plain child order before the policy runs, so
        // usage from an earlier pass does not carry over; the result is stored and onMeasured runs
        // before this wrapper is returned.
        applyConstraints(constraints);
        LayoutNode layoutNode = this.layoutNode;
        MutableVector list = layoutNode.children();
        Object[] arr = list.content;
        int i = 0;
        int size = list.size;
        while (i < size) {
            NodeObserver nodeObserver = ((LayoutNode) arr[i]).layoutDelegate.measureDelegate;
            nodeObserver.usage = UsageState.NotUsed;
            i++;
        }
        setMeasureResult(layoutNode.measurePolicy.measure_3p2s80s(this, layoutNode.getLayoutDirection(), constraints));
        onMeasured();
        return this;
    }

    /**
     * Same path as measureMinWidth, using maxIntrinsicHeight for the given width.
     */
    @Override
    public final int measureMaxHeight(int width) {
        IntrinsicsPolicy snapshot = layoutNode.intrinsicsPolicy();
        MeasurePolicy measurePolicy = snapshot.policy();
        LayoutNode root = (LayoutNode) snapshot.node;
        return measurePolicy.maxIntrinsicHeight((NodeCoordinator) root.chain.coordinator, root.getLayoutDirection(), width);
    }

    @Override
    public final int getAlignmentLine(AlignmentKey alignmentLine) {
        // Without a Delegate, records whether lines were used during measure or layout, marks
        // layout pending if measuring while lines are dirty, then lays out children with
        // placingForAlignment set only around that call.
        Delegate delegate = this.delegate;
        if (delegate != null) {
            return delegate.getAlignmentLine(alignmentLine);
        }
        NodeObserver observer = this.layoutNode.layoutDelegate.measureDelegate;
        AlignmentLines alignmentLines = observer.alignmentLines;
        boolean isMeasuring = observer.nodeDelegate.layoutState == LayoutState.Measuring;
        if (isMeasuring) {
            alignmentLines.usedDuringMeasure = true;
            boolean pending = alignmentLines.dirty;
            if (pending) {
                observer.layoutPending = true;
                observer.alignmentLayoutPending = true;
            }
        } else {
            alignmentLines.usedDuringLayout = true;
        }
        observer.innerCoordinator().placingForAlignment = true;
        observer.layoutChildren();
        observer.innerCoordinator().placingForAlignment = false;
        Integer value = (Integer) alignmentLines.positions.get(alignmentLine);
        // A line with no recorded position yields Integer.MIN_VALUE.
        int result = value != null ? (int) value : 0x80000000;
        return result;
    }
}
