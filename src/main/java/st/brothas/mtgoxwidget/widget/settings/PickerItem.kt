package st.brothas.mtgoxwidget.widget.settings

/**
 * One entry of a picker list: the key that is stored and the label that is shown.
 */
data class PickerItem(val key: String, val label: String)
