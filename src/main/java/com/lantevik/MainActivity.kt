/*
 * Hosts the Compose UI. The activity turns the treatment id of a reminder intent into observable
 * state. MainContent picks one screen from the saved tab, the settings flag and the editor id, and
 * ChangelogDialog shows the changelog once per version over it. The pending log-dose id flows down
 * to HomeScreen, which calls back to clear it. Both onCreate and onNewIntent feed that state, and
 * the app container reaches every screen through LocalAppContainer.
 */
package com.lantevik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lantevik.settings.ChangelogHelper
import com.lantevik.ui.LocalAppContainer
import com.lantevik.ui.screens.ChartScreen
import com.lantevik.ui.screens.DosesScreen
import com.lantevik.ui.screens.HomeScreen
import com.lantevik.ui.screens.LabsScreen
import com.lantevik.ui.screens.SettingsScreen
import com.lantevik.ui.screens.TreatmentEditScreen
import com.lantevik.ui.screens.TreatmentsScreen
import com.lantevik.ui.theme.LanteVikTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The app's start: Home, Doses, Labs, Chart and Treatments in a bottom bar; Settings and the
 * treatment editor over them. An intent with [EXTRA_TREATMENT_ID] opens Home's log-dose dialog for
 * that treatment.
 */
class MainActivity : AppCompatActivity() {

    // Treatment whose log-dose dialog Home opens, until Home reports it done.
    private var logDoseForTreatmentId by mutableStateOf<Long?>(null)

    /**
     * The permission prompt's result is ignored. The request is made again on any later onCreate
     * while the permission is still not granted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity does not open the dialog again.
        if (savedInstanceState == null) logDoseForTreatmentId = treatmentIdOf(intent)
        // Set in LanteVikApp.onCreate, which the platform runs before any activity is created, so
        // the lateinit is ready here.
        val container = (application as LanteVikApp).container
        // Reminders and alerts post notifications, a runtime permission from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) registerForActivityResult(ActivityResultContracts.RequestPermission()) {}.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            LanteVikTheme {
                // Screens and ChangelogDialog read the repository and settings from this local
                // instead of taking them as parameters.
                CompositionLocalProvider(LocalAppContainer provides container) {
                    MainContent(
                        openLogDoseForTreatmentId = logDoseForTreatmentId,
                        onLogDoseConsumed = { logDoseForTreatmentId = null },
                    )
                    // Composed after MainContent in the same content, so its dialog appears over
                    // whichever screen is showing.
                    ChangelogDialog()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a valid id replaces the pending one, so an intent without the extra leaves an
        // unconsumed request in place. Writing the state recomposes, and MainContent's effect
        // switches to Home.
        treatmentIdOf(intent)?.let { logDoseForTreatmentId = it }
    }

    /**
     * getLongExtra returns the 0 default when the extra is absent, and takeIf maps that and any
     * negative value to null, so ids must be positive.
     */
    private fun treatmentIdOf(intent: Intent?): Long? =
        intent?.getLongExtra(EXTRA_TREATMENT_ID, 0L)?.takeIf { it > 0 }

    companion object {
        /** Long extra: the treatment whose dose to log (from the reminder notification). */
        const val EXTRA_TREATMENT_ID = "treatment_id"

        /** Changelog asset, newest version first, one `## [x.y.z]` heading per version. */
        const val CHANGELOG_ASSET = "CHANGELOG.md"
    }
}

/**
 * Entry order is the order of the bottom bar items; label is a string resource id resolved during
 * composition.
 */
private enum class Tab(@StringRes val label: Int, val icon: ImageVector) {
    HOME(R.string.nav_home, Icons.Default.Home),
    DOSES(R.string.nav_doses, Icons.Default.Vaccines),
    LABS(R.string.nav_labs, Icons.Default.Science),
    CHART(R.string.nav_chart, Icons.AutoMirrored.Filled.ShowChart),
    TREATMENTS(R.string.nav_treatments, Icons.Default.Medication),
}

@Composable
private fun MainContent(openLogDoseForTreatmentId: Long?, onLogDoseConsumed: () -> Unit) {
    // rememberSaveable keeps the tab, overlay flag and editor id across recreation, unlike the
    // activity's pending id, which is plain state.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    // Treatment in the editor: null = editor closed, 0 = new treatment.
    var editing by rememberSaveable { mutableStateOf<Long?>(null) }

    // A log-dose request brings Home to the front; Home opens the dialog.
    LaunchedEffect(openLogDoseForTreatmentId) {
        // Keyed on the id, so it runs again only when the value changes; clearing it to null
        // through onLogDoseConsumed lets the same id trigger again later. The overlays are closed
        // because Home is only composed in the tab branch.
        if (openLogDoseForTreatmentId != null) {
            tab = Tab.HOME
            settingsOpen = false
            editing = null
        }
    }

    val editingId = editing
    // Order matters: an open editor hides Settings, and either overlay hides the tab scaffold.
    // Only the overlays install a BackHandler, so Back on a tab goes to the activity's default
    // handling.
    when {
        editingId != null -> {
            BackHandler { editing = null }
            TreatmentEditScreen(treatmentId = editingId, onDone = { editing = null })
        }
        settingsOpen -> {
            BackHandler { settingsOpen = false }
            SettingsScreen(onBack = { settingsOpen = false })
        }
        else -> Scaffold(
            bottomBar = {
                NavigationBar {
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = { Text(stringResource(t.label)) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                when (tab) {
                    // Home may ask for no particular treatment; null then opens the editor on a
                    // new one.
                    Tab.HOME -> HomeScreen(
                        openLogDoseForTreatmentId = openLogDoseForTreatmentId,
                        onLogDoseConsumed = onLogDoseConsumed,
                        onOpenSettings = { settingsOpen = true },
                        onOpenCharts = { tab = Tab.CHART },
                        onOpenTreatment = { editing = it ?: 0L },
                    )
                    Tab.DOSES -> DosesScreen()
                    Tab.LABS -> LabsScreen()
                    Tab.CHART -> ChartScreen()
                    Tab.TREATMENTS -> TreatmentsScreen(
                        onEdit = { editing = it },
                        onNew = { editing = 0L },
                    )
                }
            }
        }
    }
}

/**
 * The changelog sections newer than the last version seen, once per new version. Closing it
 * stores the current version.
 */
@Composable
private fun ChangelogDialog() {
    val context = LocalContext.current
    val settings = LocalAppContainer.current.settings
    // null until the stored value is read; "" when no version was ever seen.
    val seen by remember { settings.changelogSeenVersion.map { it.orEmpty() } }.collectAsState(initial = null)
    // Hides the dialog at once on close, without waiting for the stored version to be written and
    // read back.
    var closed by remember { mutableStateOf(false) }
    // Recomputed only when the stored value changes; while it is still null, nothing is read from
    // assets.
    val text = remember(seen) {
        // Shown only when ChangelogHelper.isVersionNewer says the running version is newer than
        // the stored one; the asset is read during composition.
        seen?.takeIf { ChangelogHelper.isVersionNewer(BuildConfig.VERSION_NAME, it) }?.let { last ->
            val markdown = context.assets.open(MainActivity.CHANGELOG_ASSET).bufferedReader().use { it.readText() }
            // A blank stored version is passed as null to sectionsSince.
            ChangelogHelper.sectionsSince(markdown, last.ifBlank { null }, BuildConfig.VERSION_NAME)
        }
    }
    // Nothing is composed while the value is loading, when there is nothing newer, or after
    // closing.
    if (closed || text.isNullOrBlank()) return
    // Dismissal and OK both mark the current version as seen; the write runs on Dispatchers.IO in
    // its own scope, not the composition's.
    val close: () -> Unit = {
        closed = true
        CoroutineScope(Dispatchers.IO).launch { settings.setChangelogSeenVersion(BuildConfig.VERSION_NAME) }
    }
    // The text scrolls inside the dialog, so a long run of sections stays readable.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.changelog_title)) },
        text = { Text(text, Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.ok)) } },
    )
}
