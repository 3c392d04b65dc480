/*
 * Shows a scrollable single-choice list of the cities in MarketplaceConstants.CITIES inside an
 * AlertDialog and reports a tap on any one of them through onCitySelected. The dialog keeps no
 * state of its own: which radio button is filled depends only on the selectedCity the caller
 * passes in. Each row shows the city's name and its district.
 */
package com.example.marketplace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.brandGreen

@Composable
fun CitySelectionDialog(
    selectedCity: SriLankaCity?,
    onCitySelected: (SriLankaCity) -> Unit,
    onDismiss: () -> Unit
) {
    // An outside tap, back press and the Cancel button all call onDismiss; a tap on a city calls
    // only onCitySelected, which is expected to close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The dialog has no confirm button, so choosing a city is the only way to pick
                // one; Cancel only dismisses.
                Text(text = "Cancel", color = TextSecondary)
            }
        },
        title = {
            Text(
                text = "Select Your City",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Rows follow the order of MarketplaceConstants.CITIES, inside a vertically
                // scrolling Column so that a long list stays reachable in the dialog.
                for (city in MarketplaceConstants.CITIES) {
                    // Selection is by equality with the caller's city; when selectedCity is null,
                    // no row is marked.
                    val selected = city == selectedCity
                    // The whole row is clickable and carries the "city_item" tag, so each city is
                    // one tagged node that tests can count.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCitySelected(city) }
                            .padding(vertical = 4.dp)
                            .testTag("city_item"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button's own click also calls onCitySelected, so a tap on the
                        // button and a tap on the row's text give the same result.
                        RadioButton(
                            selected = selected,
                            onClick = { onCitySelected(city) },
                            colors = RadioButtonDefaults.colors(selectedColor = brandGreen)
                        )
                        Column {
                            // Bold marks the selected city's name, along with the filled radio
                            // button.
                            Text(
                                text = city.name,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                color = TextPrimary
                            )
                            // The district line adds the word "District"; for example, a district
                            // value of "Kandy" shows as "Kandy District".
                            Text(
                                text = "${city.district} District",
                                style = MaterialTheme.typography.bodySmall,
                                color = TextSecondary
                            )
                        }
                    }
                }
            }
        }
    )
}
