/*
 * Builds every icon during class initialization. buildIcon gets a name, an array of (path string,
 * fill flag) pairs and a stroke width, parses each path string into nodes, and adds the nodes to
 * one builder as either a filled or a stroked path. The finished result of builder.b() is kept in
 * a public static field. buildDefaultIcon is buildIcon with the stroke width fixed at 2, and the
 * static blocks call it only for icons whose results are dropped.
 */
package app.dictionary;

/**
 * Icons built from SVG path data on a 24x24 viewport; each path is either
 * filled or stroked with the given stroke width.
 */
public abstract class Icons {
    public static final s0.g_2 buildIcon(String name, I3.h_2[] specs, float strokeWidth) {
        // The one value 24 goes into all four size arguments of the builder, so every icon shares
        // the same square dimensions.
        float size = 24f;
        s0.e_2 builder = new s0.e_2(
                name, size, size, size, size, 0L, 0, false, 224);
        for (I3.h_2 spec : specs) {
            // spec.j must be the path String and spec.k a Boolean; anything else fails the cast,
            // and a null k fails on unboxing.
            String pathStr = (String) spec.j;
            boolean isFill = (Boolean) spec.k;
            // A new parser is made for each spec, so nodes from one path never end up in the next.
            a3.a_2 parser = new a3.a_2(16);
            java.util.ArrayList<Object> nodesList = (java.util.ArrayList<Object>) parser.k_2;
            // The node list is created if absent or cleared if present, so the parse below always
            // starts from an empty list.
            if (nodesList == null) {
                nodesList = new java.util.ArrayList<Object>();
                parser.k_2 = nodesList;
            } else {
                nodesList.clear();
            }
            parser.i(pathStr, nodesList);
            java.util.List pathNodes = (java.util.ArrayList) parser.k_2;
            // If the parser has no node list after parsing, J3.u_2.j is passed on instead so the
            // builder never gets null.
            if (pathNodes == null) {
                pathNodes = J3.u_2.j;
            }
            // Exactly one of fill and stroke is non-null, chosen by isFill, and both use the same
            // paint m0.r_2.b. For example, true gives a filled path with no stroke.
            m0.N fill = null;
            if (isFill) fill = new m0.N(m0.r_2.b);
            m0.N stroke = null;
            if (!isFill) stroke = new m0.N(m0.r_2.b);
            // strokeWidth is passed even for filled paths, where the stroke argument is null.
            s0.e_2.a(builder, pathNodes, fill, stroke, strokeWidth, 1, 1, 15446);
        }
        return builder.b();
    }

    public static final s0.g_2 buildDefaultIcon(String name, I3.h_2[] paths) {
        return buildIcon(name, paths, 2.0f);
    }

    /**
     * Static fields and static blocks run in source order, so close through crown are built first,
     * then copy, then spark, then play and film, and chevron last.
     */
    public static final s0.g_2 close = buildIcon(
        "close", new I3.h_2[]{
            new I3.h_2("M18 6 6 18M6 6l12 12", false)
        }, 2.0f);
    /**
     * A single icon may mix paths: volume adds one filled and one stroked path to the same
     * builder.
     */
    public static final s0.g_2 volume = buildIcon(
        "volume", new I3.h_2[]{
            new I3.h_2("M11 5 6 9H2v6h4l5 4V5z", true),
            new I3.h_2("M15.5 8.5a5 5 0 0 1 0 7M19 5a10 10 0 0 1 0 14", false)
        }, 2.0f);
    /**
     * Stroke widths are set per icon: 2.4 for plus, 2.6 for check and 2.2 for chevron, with 2 for
     * the rest.
     */
    public static final s0.g_2 plus = buildIcon(
        "plus", new I3.h_2[]{
            new I3.h_2("M12 5v14M5 12h14", false)
        }, 2.4f);
    public static final s0.g_2 check = buildIcon(
        "check", new I3.h_2[]{
            new I3.h_2("m5 12.5 4.5 4.5L19 7", false)
        }, 2.6f);
    public static final s0.g_2 open = buildIcon(
        "open", new I3.h_2[]{
            new I3.h_2("M14 4h6v6M20 4l-9 9M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5", false)
        }, 2.0f);
    public static final s0.g_2 retry = buildIcon(
        "retry", new I3.h_2[]{
            new I3.h_2("M3 12a9 9 0 0 1 15.5-6.2L21 8M21 3v5h-5M21 12a9 9 0 0 1-15.5 6.2L3 16M3 21v-5h5", false)
        }, 2.0f);
    public static final s0.g_2 brand = buildIcon(
        "brand", new I3.h_2[]{
            new I3.h_2("M3 4h4.5L12 15.5 16.5 4H21l-7 16h-4z", true)
        }, 2.0f);
    public static final s0.g_2 crown = buildIcon(
        "crown", new I3.h_2[]{
            new I3.h_2("m3 7 4.5 4L12 4l4.5 7L21 7l-2 12H5z", true)
        }, 2.0f);

    // Built during class initialization but not kept.
    static {
        buildDefaultIcon(
            "copy", new I3.h_2[]{
                new I3.h_2("M9 9h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V10a1 1 0 0 1 1-1zM5 15H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1h10a1 1 0 0 1 1 1v1", false)
            });
    }

    /**
     * spark adds two filled paths; with fill set, its 2.0 stroke width has no stroke to apply to.
     */
    public static final s0.g_2 spark = buildIcon(
        "spark", new I3.h_2[]{
            new I3.h_2("M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z", true),
            new I3.h_2("M19 15l.8 2.2L22 18l-2.2.8L19 21l-.8-2.2L16 18l2.2-.8z", true)
        }, 2.0f);

    // Built during class initialization but not kept.
    static {
        buildDefaultIcon(
            "play", new I3.h_2[]{
                new I3.h_2("M7 4.5v15a1 1 0 0 0 1.5.86l12.5-7.5a1 1 0 0 0 0-1.72L8.5 3.64A1 1 0 0 0 7 4.5z", true)
            });
        buildDefaultIcon(
            "film", new I3.h_2[]{
                new I3.h_2("M4 4h16a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1zM7 4v16M17 4v16M3 9h4M3 15h4M17 9h4M17 15h4", false)
            });
    }

    public static final s0.g_2 chevron = buildIcon(
        "chevron", new I3.h_2[]{
            new I3.h_2("m15 6-6 6 6 6", false)
        }, 2.2f);
}
