package io.telvetor.sdk.debugfeedback.issues

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.internal.Strings
import io.telvetor.sdk.debugfeedback.platform.ShareManager
import io.telvetor.tokens.TelvetorColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * The local issues inbox: every stored report, newest first, each with share, resend to the
 * desktop and delete; a tap opens the task detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IssuesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reports = remember { mutableStateOf<List<BugReport>>(emptyList()) }
    val connState = remember { Telvetor.instance?.connectionState ?: MutableStateFlow(TelvetorConnectionState.Disconnected) }
    val isConnected = connState.collectAsState().value is TelvetorConnectionState.Connected
    val shareManager = remember { ShareManager(context) }

    LaunchedEffect(Unit) {
        if (BugReportRepository.isInitialized()) refresh(scope, reports)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Strings.issuesTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { padding ->
        val items = reports.value
        if (items.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(padding).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(Strings.issuesEmpty, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(Strings.issuesEmptyHint, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(
                    count = items.size,
                    key = { items[it].id },
                    // Called from a composable lambda: a class can't stand in for a composable function type.
                    itemContent = { IssueItemContent(items, isConnected, context, shareManager::share, scope, reports)(this, it) },
                )
            }
        }
    }
}

/**
 * One inbox row: thumbnail, description, date and a Sent / On device pill, with share (when
 * [onShare] is given), send to desktop (when connected) and delete.
 */
@Composable
internal fun IssueListItem(
    report: BugReport,
    isConnected: Boolean,
    onClick: () -> Unit,
    onShare: (() -> Unit)?,
    onSendToDesktop: () -> Unit,
    onDelete: () -> Unit,
) {
    val thumbnail = produceState<ImageBitmap?>(null, report.id) {
        value = withContext(Dispatchers.IO) {
            BugReportRepository.getThumbnailFile(report)?.let { BitmapFactory.decodeFile(it.absolutePath) }?.asImageBitmap()
        }
    }.value
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(TelvetorColors.surfaceContainerHigh),
                ) {
                    thumbnail?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        report.description.ifBlank { report.id },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(report.createdAt)),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                val (label, fg, bg) = if (report.sentToDesktop) {
                    Triple(Strings.issuesSent, TelvetorColors.statusSent, TelvetorColors.statusSentContainer)
                } else {
                    Triple(Strings.issuesOnDevice, TelvetorColors.statusLocal, TelvetorColors.statusLocalContainer)
                }
                Text(
                    label,
                    color = fg,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                if (onShare != null) {
                    IconButton(onClick = onShare) { Icon(Icons.Rounded.Share, contentDescription = null) }
                }
                TextButton(onClick = onSendToDesktop, enabled = isConnected) { Text(Strings.issuesSendToDesktop) }
                TextButton(onClick = onDelete) { Text(Strings.issuesDelete, color = TelvetorColors.error) }
            }
        }
    }
}
