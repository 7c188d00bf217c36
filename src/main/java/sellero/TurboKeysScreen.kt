/*
 * Builds a form that adds one turbo key for a game: a key picked with radio buttons, a name, and a
 * repeat interval typed as text. All three values live in remembered state inside this composable.
 * The Add button checks them, places the new button at the screen centre, saves it through
 * TurboKeyStorage.addConfig under gameId and pops back. Cancel only pops back. When a value is
 * invalid, Add does nothing and the screen stays open.
 */
package sellero

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelreno.lemuroid.app.shared.settings.TurboKeyConfig
import lib.R
import resources.ComboKeysStrings
import java.util.UUID
import kotlin.math.min

/**
 * Adds a turbo key for the game: a name, one key (stored mirrored, as combos store theirs) and the
 * repeat interval in milliseconds.
 */
@Composable
fun TurboKeysScreen(
    navController: NavController,
    gameId: String,
) {
    // The context is read here during composition because the Add click handler runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A new turbo button gets a combo's default position: centered, its area 20% of the shorter side.
    val (width, height) =
        with(LocalDensity.current) { configuration.screenWidthDp.dp.toPx() to configuration.screenHeightDp.dp.toPx() }
    // Both sides are converted from dp to pixels first. For example, a 1080 by 2340 pixel screen
    // gives areaSize 216 pixels.
    val areaSize = min(width, height) * 0.2f

    // remember keeps these values across recompositions only, so they start over whenever this
    // composable leaves composition.
    var name by remember { mutableStateOf("") }
    // Null means no key is chosen yet, and the Add handler refuses to save while it is null.
    var keyCode by remember { mutableStateOf<Int?>(null) }
    // The interval is kept as raw text so the field can show any input while typing; it is parsed
    // only when Add is pressed.
    var interval by remember { mutableStateOf("100") }

    Scaffold { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the column at 400 dp and fillMaxWidth then fills up to that cap, while
            // the surrounding Box centres it at the top.
            LazyColumn(
                modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item {
                    Text(
                        text = stringResource(R.string.turbo_keys_add),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                item {
                    FlowRow {
                        // The value held in keyCode is the result of oppositeKeyCode, so both the
                        // selected check and the click handlers compare against that converted
                        // code, not the listed one.
                        availableKeys.forEach { (key, code) ->
                            val storedCode = oppositeKeyCode(code)
                            // The whole row is clickable, so tapping the key's label selects it
                            // just as the radio button does.
                            Row(
                                modifier = Modifier.clickable { keyCode = storedCode },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = keyCode == storedCode, onClick = { keyCode = storedCode })
                                Text(key, modifier = Modifier.padding(end = 8.dp))
                            }
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.turbo_keys_name)) },
                    )
                }
                item {
                    // The number keyboard is only a hint and the text can still hold anything,
                    // which is why the Add handler parses it.
                    OutlinedTextField(
                        value = interval,
                        onValueChange = { interval = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.turbo_keys_interval)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Button(onClick = { navController.popBackStack() }, modifier = Modifier.weight(1f)) {
                            Text(stringResource(ComboKeysStrings.cancel))
                        }
                        Button(
                            onClick = {
                                val code = keyCode
                                val intervalMs = interval.toLongOrNull()
                                if (name.isNotBlank() && code != null && intervalMs != null && intervalMs > 0) {
                                    // The position centres the area on the screen. On a 1080 by
                                    // 2340 pixel screen, x is (1080 - 216) / 2 = 432 and y is
                                    // (2340 - 216) / 2 = 1062.
                                    val x = ((width - areaSize) / 2f).coerceAtLeast(0f)
                                    val y = ((height - areaSize) / 2f).coerceAtLeast(0f)
                                    // Each new config gets a fresh random UUID as its id, so
                                    // adding the same name twice produces two distinct configs.
                                    val config = TurboKeyConfig(UUID.randomUUID().toString(), name, code, intervalMs, x, y)
                                    TurboKeyStorage.addConfig(context, gameId, config)
                                    // Navigation back happens only after the config has been
                                    // handed to storage.
                                    navController.popBackStack()
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(stringResource(R.string.turbo_keys_add))
                        }
                    }
                }
            }
        }
    }
}
