package de.teltedex.caldavmail.ui

/** Funktionsreferenz des Arbeitsbereichsmenues auf setFloatingSwitcherVisible. */
private class FloatingSwitcherVisibleFunction(
    private val floatingSwitcherVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val featureMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
) : ((Boolean) -> Unit) {
    override fun invoke(visible: Boolean) {
        // Named arguments keep the two MutableState<Boolean> parameters from being swapped by
        // accident.
        setFloatingSwitcherVisible(
            floatingSwitcherVisible = floatingSwitcherVisible,
            featureMenuExpanded = featureMenuExpanded,
            visible = visible,
        )
    }
}
