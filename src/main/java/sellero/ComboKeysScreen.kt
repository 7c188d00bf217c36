/*
 * Shows a form where the user builds a key combo for one game and saves it through ComboKeyStore.
 * Tapping a cell in the key grid appends a label and code pair to the keys state, and the code
 * passes through oppositeKeyCode first. Tapping a chip in the selected row removes that entry by
 * its position. The name field and the two radio rows fill the name and mode state. Saving turns
 * this state into a ComboKeyConfig whose position comes from the screen size, stores it under
 * gameId, and then either calls onSaved or pops the navigation back stack.
 */
package sellero

import android.content.res.Configuration
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import com.pelreno.touchinput.radial.ui.KeyMode
import resources.ComboKeysStrings
import java.util.UUID
import kotlin.math.min

// Available input keys
internal val availableKeys =
    listOf(
        "A" to KeyEvent.KEYCODE_BUTTON_A,
        "B" to KeyEvent.KEYCODE_BUTTON_B,
        "X" to KeyEvent.KEYCODE_BUTTON_X,
        "Y" to KeyEvent.KEYCODE_BUTTON_Y,
        "L" to KeyEvent.KEYCODE_BUTTON_L1,
        "R" to KeyEvent.KEYCODE_BUTTON_R1,
        "↑" to KeyEvent.KEYCODE_DPAD_UP,
        "↗" to -1,
        "→" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "↘" to -2,
        "↓" to KeyEvent.KEYCODE_DPAD_DOWN,
        "↙" to -3,
        "←" to KeyEvent.KEYCODE_DPAD_LEFT,
        "↖" to -4,
    )

/**
 * Maps a key code to the code that is saved for it: A and B swap, X and Y swap, and L1 and R1
 * swap. Every other code comes back unchanged, including the four D-pad directions and the
 * negative diagonal codes -1 to -4 from availableKeys. For example, tapping "A" stores
 * KEYCODE_BUTTON_B while its chip still reads "A".
 */
internal fun oppositeKeyCode(code: Int): Int =
    when (code) {
        KeyEvent.KEYCODE_BUTTON_A -> KeyEvent.KEYCODE_BUTTON_B
        KeyEvent.KEYCODE_BUTTON_B -> KeyEvent.KEYCODE_BUTTON_A
        KeyEvent.KEYCODE_BUTTON_X -> KeyEvent.KEYCODE_BUTTON_Y
        KeyEvent.KEYCODE_BUTTON_Y -> KeyEvent.KEYCODE_BUTTON_X
        KeyEvent.KEYCODE_BUTTON_L1 -> KeyEvent.KEYCODE_BUTTON_R1
        KeyEvent.KEYCODE_BUTTON_R1 -> KeyEvent.KEYCODE_BUTTON_L1
        else -> code
    }

/**
 * Composable screen for adding one combo to the game identified by gameId. All form state lives in
 * remember blocks, so it is kept across recompositions and dropped when the screen leaves
 * composition. When onSaved is given, it replaces the default back navigation after a successful
 * save, while Cancel pops the back stack either way.
 */
@Composable
fun ComboKeysScreen(
    navController: NavController,
    gameId: String,
    onSaved: (() -> Unit)? = null,
) {
    // Used only by ComboKeyStore.addConfig when saving.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current

    // Orientation picks the grid width (four columns in landscape, three in portrait) and the
    // height of the two action buttons.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Converts the screen size from dp to pixels, so defaultX and defaultY are pixel values; for
    // example, 360 dp at density 3 gives 1080 px.
    val screenWidth = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeight = with(density) { configuration.screenHeightDp.dp.toPx() }
    // Sizes are in pixels. The area is 20% of the shorter side, e.g. 1080x2400 px gives 216 px, so
    // defaultX = 432 and defaultY = 1092.
    val areaSize = min(screenWidth, screenHeight) * 0.2f
    // Default position centers the combo button on screen
    val defaultX = ((screenWidth - areaSize) / 2f).coerceAtLeast(0f)
    // coerceAtLeast keeps the offset from going negative; since areaSize is a fifth of the shorter
    // side, the difference is already non-negative for any non-negative screen size.
    val defaultY = ((screenHeight - areaSize) / 2f).coerceAtLeast(0f)

    // Form state
    var name by remember { mutableStateOf("") }
    // Held as a State object rather than a delegated var, so reads and writes go through
    // keys.value. Each entry pairs the label shown on the chip with the code that will be saved.
    // Entries keep tap order, and the same key may appear more than once.
    val keys =
        remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }
    // New combos start in Sequence mode until the user picks Simultaneous.
    var mode by remember { mutableStateOf(KeyMode.Sequence) }

    // Builds a new list instead of mutating the old one, so assigning keys.value registers as a
    // change and the chip row recomposes. The label is the tapped one, but the code is the swapped
    // one from oppositeKeyCode.
    fun addKey(
        key: String,
        code: Int,
    ) {
        keys.value = keys.value + (key to oppositeKeyCode(code))
    }

    // Copies the list, removes by position and assigns the copy back. Removing by index rather
    // than by value means tapping one of two identical chips removes only that one. The index
    // comes from itemsIndexed over the same list, so it is in range for the list that was drawn.
    fun removeKey(index: Int) {
        keys.value = keys.value.toMutableList().apply { removeAt(index) }
    }

    // innerPadding from Scaffold is applied to the Box so the content is not drawn under the
    // scaffold's insets.
    Scaffold { innerPadding ->
        Box(
            modifier =
                Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Caps the form at 400 dp wide; the parent Box centers it horizontally on wider
            // screens.
            LazyColumn(
                modifier =
                    Modifier
                        .widthIn(max = 400.dp)
                        .fillMaxWidth()
                        .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item {
                    Text(
                        text = stringResource(ComboKeysStrings.addCombo),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }

                // Key selection buttons (three columns for portrait, four for landscape)
                val columns = if (isLandscape) 4 else 3
                // Splits the 14 keys into rows of `columns` entries. Three columns give five rows
                // with two keys in the last one, and four columns give four rows with two keys in
                // the last one.
                val chunkedKeys = availableKeys.chunked(columns)

                items(chunkedKeys) { row ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top, // Align items to top
                    ) {
                        // Each cell takes an equal weight of the row and an aspect ratio of 2, so
                        // its height is half its width. Tapping a cell calls addKey with the
                        // cell's label and its raw code.
                        row.forEach { (key, code) ->
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .aspectRatio(2f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                        .clickable { addKey(key, code) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(key)
                            }
                        }
                        // Pads a short last row with weighted spacers so its cells keep the same
                        // width as cells in full rows. For example, in portrait the last row holds
                        // two keys and gets one Spacer, and in landscape it holds two keys and
                        // gets two.
                        if (row.size < columns) {
                            repeat(columns - row.size) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }

                // Combo form
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top, // Align content to top
                        horizontalAlignment = Alignment.Start, // Align text and boxes to start
                    ) {
                        // Selected keys
                        Text(
                            text = stringResource(ComboKeysStrings.selectedKeys),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                                    .border(
                                        1.dp,
                                        MaterialTheme.colorScheme.outline,
                                        RoundedCornerShape(8.dp),
                                    ).padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With nothing selected, the fixed-height box shows a hint instead of
                            // an empty row.
                            if (keys.value.isEmpty()) {
                                Text(
                                    text = stringResource(ComboKeysStrings.noKeys),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            } else {
                                // The LazyRow lets the chips scroll sideways once they overflow
                                // the width of the 50 dp high box.
                                LazyRow(
                                    modifier = Modifier.fillMaxSize(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The code half of each pair is ignored here, so chips show
                                    // labels only; tapping a chip removes the entry at that
                                    // position.
                                    itemsIndexed(keys.value) { index, (key, _) ->
                                        Text(
                                            text = key,
                                            modifier =
                                                Modifier
                                                    .background(
                                                        color = MaterialTheme.colorScheme.primaryContainer,
                                                        shape = CircleShape,
                                                    ).clip(CircleShape)
                                                    .clickable { removeKey(index) }
                                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        // Name
                        Text(
                            text = stringResource(ComboKeysStrings.comboName),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Edits go straight into name; a blank or whitespace-only name later
                        // blocks saving.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(56.dp),
                            placeholder = { Text("Enter combo name") },
                        )

                        Spacer(modifier = Modifier.height(24.dp))

                        // Mode
                        Text(
                            text = stringResource(ComboKeysStrings.comboMode),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Both the row and its RadioButton set the same mode, so tapping the label
                        // text also selects that option.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                modifier = Modifier.clickable { mode = KeyMode.Simultaneous },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = mode == KeyMode.Simultaneous,
                                    onClick = { mode = KeyMode.Simultaneous },
                                )
                                Text(stringResource(ComboKeysStrings.simultaneous))
                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            Row(
                                modifier = Modifier.clickable { mode = KeyMode.Sequence },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = mode == KeyMode.Sequence,
                                    onClick = { mode = KeyMode.Sequence },
                                )
                                Text(stringResource(ComboKeysStrings.sequence))
                            }
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        // Action Buttons
                        Row(
                            verticalAlignment = Alignment.Top, // Align buttons to top
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Leaves without saving, and the entered state is discarded along with
                            // the screen.
                            Button(
                                onClick = { navController.popBackStack() },
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .height(if (isLandscape) 38.dp else 56.dp),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                            ) {
                                Text(stringResource(ComboKeysStrings.cancel))
                            }
                            // If the name is blank or no key has been chosen, the click does
                            // nothing and shows no message.
                            Button(
                                onClick = {
                                    if (name.isNotBlank() && keys.value.isNotEmpty()) {
                                        // Each save gets a fresh random UUID as its id. Only the
                                        // codes are passed, in tap order, so the chip labels are
                                        // not part of the stored config.
                                        val config =
                                            ComboKeyConfig(
                                                UUID.randomUUID().toString(),
                                                name,
                                                keys.value.map { it.second },
                                                mode,
                                                defaultX,
                                                defaultY,
                                            )
                                        // The combo is always stored at the centered default
                                        // position (defaultX, defaultY).
                                        ComboKeyStore.addConfig(context, gameId, config)
                                        // A caller-supplied onSaved takes over navigation
                                        // entirely; the screen pops itself only when none was
                                        // passed.
                                        if (onSaved != null) onSaved() else navController.popBackStack()
                                    }
                                },
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .height(if (isLandscape) 38.dp else 56.dp),
                            ) {
                                // The confirm button reuses the same string resource as the screen
                                // title.
                                Text(stringResource(ComboKeysStrings.addCombo))
                            }
                        }

                        // Adds space below the action buttons at the end of the list.
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
        }
    }
}
