/*
 * Shows a modal picker over caller-supplied items and reports the chosen key back, keeping only
 * the search text as its own state. The list is filtered through matches against the query. With
 * fuzzySearch off, the query stays empty, which every label matches, so all items show. Selection
 * is not stored here: the caller passes selectedKey to tick an item and decides whether a tap also
 * closes the sheet.
 */
package st.brothas.mtgoxwidget.widget.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A bottom sheet listing items, the selected one ticked. With fuzzySearch a query field filters
 * the list to labels holding the query's letters in order. A tap calls onSelect with the item's
 * key, then onDismiss too when dismissOnSelect is set; otherwise the caller closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickerBottomSheet(
    title: String,
    items: List<PickerItem>,
    selectedKey: String?,
    fuzzySearch: Boolean,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    dismissOnSelect: Boolean = false,
) {
    // remember keeps the query across recompositions; it starts empty each time the sheet enters
    // composition.
    var query by remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = settingsCardBg,
    ) {
        Text(title, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = settingsTitleText,
            fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (fuzzySearch) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = settingsSubtitleText) }, singleLine = true)
        }
        LazyColumn {
            // Filtering is redone on every recomposition, so each keystroke narrows the list at
            // once.
            items(items.filter { matches(it.label, query) }) { item ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        onSelect(item.key)
                        // onSelect runs first, so the caller has the new key before onDismiss
                        // closes the sheet.
                        if (dismissOnSelect) onDismiss()
                    }.padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.label, Modifier.weight(1f), color = settingsTitleText, fontSize = 15.sp)
                    // Compared by key: a selectedKey that is missing from the filtered list ticks
                    // nothing.
                    if (item.key == selectedKey) Icon(Icons.Filled.Check, null, tint = settingsAccent)
                }
            }
        }
    }
}

/**
 * A case-insensitive subsequence test: each label character that equals the next unmatched query
 * character advances i, and the match holds once every query character is consumed. For example,
 * "btc" matches "Bitcoin Cash", and an empty query matches any label.
 */
private fun matches(label: String, query: String): Boolean {
    var i = 0
    // The label is lower-cased once, and each query character as it is compared. A later repeat of
    // an already matched character is ignored.
    for (c in label.lowercase()) if (i < query.length && c == query[i].lowercaseChar()) i++
    return i == query.length
}
