/*
 * Stores the arguments for one of two composable bodies and runs the chosen one when invoked with
 * a composer and a changed value. Each constructor fixes switchId, and invoke dispatches on it.
 * Both branches reuse the same generically named fields for unrelated values, so invoke casts each
 * field back in the order that branch's constructor assigned it. Branch 0 forwards everything to
 * c3.a_2.c. Branch 1 builds the login sheet: a full-screen box holding a close button and a
 * centred form column with a Google row. Every layout node in it is emitted by one repeated
 * sequence of composer calls and closed in nesting order.
 */
package app.ui.login

import B.v_2
import C0.P_2
import F3.n0_2
import T.V_2
import T.b0_2
import T.o0_2
import T.t_2
import androidx.compose.foundation.layout.FillElement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import app.ui.E_2
import v.X_2
import v.c0_2
import v.l0_2

class LoginScreenLambda : W3.d_2<Any?, Any?, Any?> {
    // 0: list content restart, 1: login sheet content
    val switchId: Int
    /**
     * These slots hold different values per branch; for example modifier is the list modifier in
     * branch 0 but onBackClick in branch 1. A change to either constructor needs the matching cast
     * block in invoke changed too.
     */
    val modifier: Any?
    val stateHolder: Any?
    val controller: Any?
    val scope: Any?
    val emailState: Any?
    val nameState: Any?
    val isEnabled: Boolean
    /**
     * Branch 0 puts overscroll here, while branch 1 puts emailValue here and passwordValue in
     * confirmState.
     */
    val passwordState: Any?
    val confirmState: Any?

    constructor(
        modifier: f0.p_2,
        listState: PackStatus,
        contentPadding: X_2,
        verticalArrangement: v.e_2,
        horizontalAlignment: f0.g_2,
        flingBehavior: s.l_2,
        isEnabled: Boolean,
        overscroll: q.i_2,
        content: W3.b_2<*, *>,
        changed: Int
    ) {
        // Branch 0 does not keep the changed argument.
        this.switchId = 0
        this.modifier = modifier
        this.stateHolder = listState
        this.controller = contentPadding
        this.scope = verticalArrangement
        this.emailState = horizontalAlignment
        this.nameState = flingBehavior
        this.isEnabled = isEnabled
        this.passwordState = overscroll
        this.confirmState = content
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        return when (this.switchId) {
            0 -> {
                val listModifier = this.modifier as f0.p_2
                val listState = this.stateHolder as PackStatus
                val contentPadding = this.controller as X_2
                val verticalArrangement = this.scope as v.e_2
                val horizontalAlignment = this.emailState as f0.g_2
                val flingBehavior = this.nameState as s.l_2
                val overscroll = this.passwordState as q.i_2
                val content = this.confirmState as W3.b_2<*, *>
                val composer = composerArg as T.o_2
                // This branch ignores changedArg and passes a fixed flag value built by T.b_2.B
                // instead.
                val flags = T.b_2.B(24961)
                c3.a_2.c(listModifier, listState, contentPadding, verticalArrangement, horizontalAlignment, flingBehavior, this.isEnabled, overscroll, content, composer, flags)
                // Both branches return I3.p_2.a as their result.
                I3.p_2.a
            }

            else -> {
                // These casts follow the second constructor's assignments; reordering either side
                // breaks them at runtime with a ClassCastException.
                val onBackClick = this.modifier as () -> I3.p_2
                val errorMessage = this.stateHolder as String?
                val submitAction = this.controller as W3.f_2<*, *, *, *>
                val onGoogleClick = this.scope as () -> I3.p_2
                val signUpMode = this.emailState as b0_2<Boolean>
                val nameValue = this.nameState as b0_2<String>
                val emailValue = this.passwordState as b0_2<String>
                val passwordValue = this.confirmState as b0_2<String>
                val composer = composerArg as T.o_2
                // changedArg must be an Int here. shouldRun is false only when the low two bits
                // equal 2. Example: changed = 6 gives 6 and 3 = 2, so shouldRun is false; changed
                // = 7 gives 3, so shouldRun is true.
                val changed = changedArg as Int
                val shouldRun = (changed and 3) != 2
                val skipBit = changed and 1
                val impl = composer as t_2
                // When O returns false, the whole sheet is skipped through R in the else branch.
                if (impl.O(skipBit, shouldRun)) {
                    // Root box
                    val fillMaxSize: FillElement = androidx.compose.foundation.layout.c_2.c
                    val colors: H3.c_2 = y3.s_2.a
                    // The background uses colors.a on top of the fill element, and two l0_2
                    // modifiers with arguments 2 and 0 are chained after it.
                    val rootModifier = f0.a_2.a(
                        f0.a_2.a(androidx.compose.foundation.a_2.b(colors.a, fillMaxSize), l0_2(2)),
                        l0_2(0)
                    )
                    val topStart: f0.h_2 = f0.c_2.j
                    val rootPolicy: P_2 = v.l_2.d(topStart, false)
                    val rootKey = impl.T_3
                    // Folds the 64-bit key into an Int. Example: key 0x1_0000_0002 xor 0x1 gives
                    // 0x1_0000_0003, and toInt keeps 3.
                    val rootHash = (rootKey xor (rootKey ushr 32)).toInt()
                    val rootLocals: o0_2 = impl.l()
                    val rootMaterialized = f0.a_2.c(impl, rootModifier)
                    val nodeFactory = E0.k.b
                    // Emission sequence for each node: Z, then k(nodeFactory) when S is true or j0
                    // otherwise, then measure policy, locals, hash and modifier. The close box,
                    // form column and Google row repeat it, and each must later be closed with
                    // p(true).
                    impl.Z()
                    if (impl.S) {
                        impl.k(nodeFactory)
                    } else {
                        impl.j0()
                    }
                    val setMeasurePolicy = E0.k.f
                    T.b_2.y(impl, setMeasurePolicy, rootPolicy)
                    val setLocals = E0.k.e
                    T.b_2.y(impl, setLocals, rootLocals)
                    val setHash = E0.k.g
                    // The hash setter runs only on the S path or when the stored value L returns
                    // differs from rootHash, so an unchanged hash is not rewritten.
                    if (impl.S || impl.L() != rootHash) {
                        V2.b_2.H(rootHash, impl, rootHash, setHash)
                    }
                    val setModifier = E0.k.d
                    T.b_2.y(impl, setModifier, rootMaterialized)

                    // Close button
                    val boxScope = androidx.compose.foundation.layout.b_2.a
                    // The close button sits at topStart inside the box, padded by 12 and sized 40.
                    // It is clipped with A.g_2.a and made clickable, and a click calls
                    // onBackClick.
                    val closeAligned = boxScope.a(topStart)
                    val spacing = 12f
                    val closePadded = androidx.compose.foundation.layout.a_2.i(closeAligned, spacing)
                    val iconSize = 40f
                    val closeModifier = androidx.compose.foundation.a_2.d(
                        c3.a_2.l(androidx.compose.foundation.layout.c_2.h(closePadded, iconSize), A.g_2.a),
                        false, null, null, onBackClick, 15
                    )
                    val closePolicy: P_2 = v.l_2.d(f0.c_2.n, false)
                    val closeKey = impl.T_3
                    val closeHash = (closeKey xor (closeKey ushr 32)).toInt()
                    val closeLocals: o0_2 = impl.l()
                    val closeMaterialized = f0.a_2.c(impl, closeModifier)
                    impl.Z()
                    if (impl.S) {
                        impl.k(nodeFactory)
                    } else {
                        impl.j0()
                    }
                    T.b_2.y(impl, setMeasurePolicy, closePolicy)
                    T.b_2.y(impl, setLocals, closeLocals)
                    if (impl.S || impl.L() != closeHash) {
                        V2.b_2.H(closeHash, impl, closeHash, setHash)
                    }
                    T.b_2.y(impl, setModifier, closeMaterialized)
                    // Draws the rounded Close icon with a fixed description string, tinted with
                    // colors.d; p(true) then closes the close-button node.
                    Q.j_2.b(Icons.Rounded.Close, "\u0628\u0633\u062a\u0646", null, colors.d, impl, 48, 4)
                    impl.p(true)

                    // Form column
                    val formModifier = androidx.compose.foundation.layout.a_2.j(
                        c3.a_2.L(androidx.compose.foundation.layout.c_2.l(boxScope.a(f0.c_2.k), 440f), c3.a_2.C(impl)),
                        24f, iconSize
                    )
                    val centerHorizontally: f0.f_2 = f0.c_2.v
                    // Column children are spaced by spacing (12) and centred horizontally.
                    val columnPolicy = v.r_2.a(v.h_2.g(spacing), centerHorizontally, impl, 54)
                    val formKey = impl.T_3
                    val formHash = (formKey xor (formKey ushr 32)).toInt()
                    val formLocals: o0_2 = impl.l()
                    val formMaterialized = f0.a_2.c(impl, formModifier)
                    impl.Z()
                    if (impl.S) {
                        impl.k(nodeFactory)
                    } else {
                        impl.j0()
                    }
                    T.b_2.y(impl, setMeasurePolicy, columnPolicy)
                    T.b_2.y(impl, setLocals, formLocals)
                    if (impl.S || impl.L() != formHash) {
                        V2.b_2.H(formHash, impl, formHash, setHash)
                    }
                    T.b_2.y(impl, setModifier, formMaterialized)
                    // Loads an image by a fixed resource id and draws it at size 40 through E_2.d.
                    val logo = android.support.v4.media.session.b_2.v(impl, 2131034290)
                    val base = f0.m_2.a
                    E_2.d(logo, "\u0632\u06cc\u0628\u0648", androidx.compose.foundation.layout.c_2.c(base, iconSize), null,
                        null, 0.0f, impl, 432, 120)
                    F3.m_2.a(n0_2.n, 104, null, false, null, 0, impl, 54, 60)
                    // Title, submit text and toggle text all read signUpMode.value, so flipping
                    // that state switches all three together.
                    val title = if (signUpMode.value)
                        "\u0633\u0627\u062e\u062a \u062d\u0633\u0627\u0628 \u0632\u06cc\u0628\u0648"
                    else
                        "\u0648\u0631\u0648\u062f \u0628\u0647 \u0632\u06cc\u0628\u0648"
                    val titleStyle = H3.g_2.l
                    Q.X_2.b(title, null, colors.c, 0L, 0L, null, 0L, 0, false, 0, 0, null, titleStyle, impl, 0, 0, 131066)
                    val bodyStyle = H3.g_2.r
                    Q.X_2.b("\u0628\u0627 \u0647\u0645\u0627\u0646 \u062d\u0633\u0627\u0628 \u0632\u06cc\u0628\u0648: \u06a9\u0644\u0645\u0647\u200c\u0647\u0627 \u0628\u0647 \u0644\u0627\u06cc\u062a\u0646\u0631\u062a \u0645\u06cc\u200c\u0631\u0648\u0646\u062f \u0648 \u0627\u0633\u062a\u0627\u062f \u0647\u0648\u0634\u0645\u0646\u062f \u0647\u0645\u06cc\u0646\u200c\u062c\u0627 \u0647\u0645 \u06a9\u0646\u0627\u0631\u062a \u0627\u0633\u062a.",
                        null, colors.d, 0L, 0L, a1.k(3), 0L, 0, false, 0, 0, null, bodyStyle, impl, 6, 0, 130042)
                    v.c_2.d(impl, androidx.compose.foundation.layout.c_2.c(base, 4f))
                    // This opens and at once closes an empty group under key 48992038, the same
                    // key the else branches below use when they emit nothing.
                    impl.W(48992038)
                    impl.p(false)

                    // Name field only in sign-up mode
                    val isSignUp = signUpMode.value
                    val empty: V_2 = T.n_2.a
                    if (isSignUp) {
                        impl.W(-275192688)
                        val name = nameValue.value
                        // L reads the stored slot. Only when it holds the empty marker is a new
                        // callback built and stored with g0, so later passes reuse the stored one.
                        var onNameChange = impl.L()
                        if (onNameChange === empty) {
                            onNameChange = B.q_2(nameValue, 11)
                            impl.g0(onNameChange)
                        }
                        y3.s_2.a(name, onNameChange as W3.b_2<String, I3.p_2>, "\u0646\u0627\u0645", 1, false, false, impl, 3504, 48)
                    } else {
                        impl.W(48992038)
                    }
                    impl.p(false)
                    val email = emailValue.value
                    var onEmailChange = impl.L()
                    if (onEmailChange === empty) {
                        onEmailChange = B.q_2(emailValue, 12)
                        impl.g0(onEmailChange)
                    }
                    y3.s_2.a(email, onEmailChange as W3.b_2<String, I3.p_2>, "\u0627\u06cc\u0645\u06cc\u0644", 6, true, false, impl, 28080, 32)
                    val password = passwordValue.value
                    var onPasswordChange = impl.L()
                    if (onPasswordChange === empty) {
                        onPasswordChange = B.q_2(passwordValue, 13)
                        impl.g0(onPasswordChange)
                    }
                    y3.s_2.a(password, onPasswordChange as W3.b_2<String, I3.p_2>, "\u0631\u0645\u0632", 7, true, true, impl, 224688, 0)
                    // The error text, coloured colors.s, is emitted only for a non-null
                    // errorMessage; both branches are closed by p(false).
                    if (errorMessage != null) {
                        impl.W(59248977)
                        val errorStyle = H3.g_2.s
                        Q.X_2.b(errorMessage, null, colors.s, 0L, 0L, a1.k(3), 0L, 0, false, 0, 0, null, errorStyle, impl, 0, 0, 130042)
                    } else {
                        impl.W(48992038)
                    }
                    impl.p(false)

                    // Submit button, disabled while loading
                    val submitText = if (signUpMode.value)
                        "\u0633\u0627\u062e\u062a \u062d\u0633\u0627\u0628"
                    else
                        "\u0648\u0631\u0648\u062f"
                    // isEnabled is used as the loading flag, so the submit button and the Google
                    // row are both enabled only while it is false.
                    val loading = this.isEnabled
                    val enabled = !loading
                    // Unlike the other callbacks, onSubmit is rebuilt whenever
                    // impl.f(submitAction) returns true. This way the stored lambda follows a
                    // replaced submitAction, while also capturing the four state holders.
                    val actionChanged = impl.f(submitAction)
                    var onSubmit = impl.L()
                    if (actionChanged || onSubmit === empty) {
                        onSubmit = y3.o_2(submitAction, signUpMode, nameValue, emailValue, passwordValue)
                        impl.g0(onSubmit)
                    }
                    y3.s_2.b(submitText, enabled, loading, onSubmit as () -> I3.p_2, impl, 0, 0)

                    // Toggle between sign-in and sign-up
                    val toggleText = if (signUpMode.value)
                        "\u062d\u0633\u0627\u0628 \u062f\u0627\u0631\u06cc\u061f \u0648\u0627\u0631\u062f \u0634\u0648"
                    else
                        "\u062d\u0633\u0627\u0628 \u0646\u062f\u0627\u0631\u06cc\u061f \u0628\u0633\u0627\u0632"
                    val toggleStyle = H3.g_2.p
                    val toggleColor = colors.l
                    // The toggle text is clipped with radius 8, made clickable through onToggle
                    // and padded by 6.
                    val toggleShape = c3.a_2.l(base, A.g_2.a(8f))
                    var onToggle = impl.L()
                    if (onToggle === empty) {
                        // onToggle is built once from signUpMode and reused from the slot
                        // afterwards.
                        onToggle = v_2(signUpMode, 24)
                        impl.g0(onToggle)
                    }
                    Q.X_2.b(toggleText,
                        androidx.compose.foundation.layout.a_2.i(androidx.compose.foundation.a_2.d(toggleShape, false,
                            null, null, onToggle as () -> I3.p_2, 15), 6f), toggleColor, 0L, 0L, null, 0L, 0, false, 0, 0, null, toggleStyle, impl,
                        0, 0, 131064)

                    // Google sign-in row
                    impl.W(59823841)
                    // The row is full width and 48 tall, clipped and bordered with radius 14,
                    // border width 1 and colour colors.f. Its click calls onGoogleClick and
                    // follows enabled.
                    val googleSize = androidx.compose.foundation.layout.c_2.c(androidx.compose.foundation.layout.c_2.b(base,
                        1.0f), 48f)
                    val cornerRadius = 14f
                    val googleModifier = androidx.compose.foundation.a_2.d(
                        c3.a_2.f(c3.a_2.l(googleSize, A.g_2.a(cornerRadius)), 1f, colors.f, A.g_2.a(cornerRadius)),
                        enabled, null, null, onGoogleClick, 14
                    )
                    val rowPolicy: c0_2 = v.b0_2.a(v.h_2.c, f0.c_2.t, impl, 54)
                    val rowKey = impl.T_3
                    val rowHash = (rowKey xor (rowKey ushr 32)).toInt()
                    val rowLocals: o0_2 = impl.l()
                    val rowMaterialized = f0.a_2.c(impl, googleModifier)
                    impl.Z()
                    if (impl.S) {
                        impl.k(nodeFactory)
                    } else {
                        impl.j0()
                    }
                    T.b_2.y(impl, setMeasurePolicy, rowPolicy)
                    T.b_2.y(impl, setLocals, rowLocals)
                    if (impl.S || impl.L() != rowHash) {
                        V2.b_2.H(rowHash, impl, rowHash, setHash)
                    }
                    T.b_2.y(impl, setModifier, rowMaterialized)
                    val googleStyle = H3.g_2.o
                    Q.X_2.b("\u0648\u0631\u0648\u062f \u0628\u0627 \u06af\u0648\u06af\u0644", null, colors.c, 0L, 0L,
                        null, 0L, 0, false, 0, 0, null, googleStyle, impl, 6, 0, 131066)
                    // Closing order: the row node, the Google group, the form column, then the
                    // root box. Adding or moving a node needs matching changes here.
                    impl.p(true)
                    impl.p(false)
                    impl.p(true)
                    impl.p(true)
                } else {
                    impl.R()
                }
                I3.p_2.a
            }
        }
    }

    constructor(
        onBackClick: () -> I3.p_2,
        isEnabled: Boolean,
        action: () -> I3.p_2,
        errorMessage: String?,
        submitAction: W3.f_2<*, *, *, *>,
        onGoogleClick: () -> I3.p_2,
        signUpMode: b0_2<Boolean>,
        nameValue: b0_2<String>,
        emailValue: b0_2<String>,
        passwordValue: b0_2<String>
    ) {
        // The assignment order here is the order invoke's sheet branch casts back: modifier to
        // onBackClick, stateHolder to errorMessage, and so on.
        this.switchId = 1
        this.modifier = onBackClick
        this.isEnabled = isEnabled
        this.stateHolder = errorMessage
        this.controller = submitAction
        this.scope = onGoogleClick
        this.emailState = signUpMode
        this.nameState = nameValue
        this.passwordState = emailValue
        this.confirmState = passwordValue
    }
}
