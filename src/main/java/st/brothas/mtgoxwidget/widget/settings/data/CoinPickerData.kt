package st.brothas.mtgoxwidget.widget.settings.data

/** Parallel arrays of keys and captions for a picker list. */
data class CoinPickerData(val keys: Array<String>, val captions: Array<String>) {

  // Arrays are compared by content, not by reference.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CoinPickerData) return false
    return keys.contentEquals(other.keys) && captions.contentEquals(other.captions)
  }

  /**
   * Combines the content hashes so that equal instances under equals hash alike.
   */
  override fun hashCode(): Int = keys.contentHashCode() * 31 + captions.contentHashCode()
}
