/*
 * Draws the last screen of the survey flow and holds small helpers that write values into Compose
 * state holders. PasoFinal keeps no state of its own. The caller passes the sync status and
 * message, and the screen picks between a waiting view and a result view. Button presses go back
 * to the caller through onNewSurvey and onRetrySync. The set* helpers assign into snapshot state,
 * so any composable that reads those holders recomposes after a write.
 */
package com.syneria.survey.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.util.T

// Final step: shows a spinner while syncing, then the result and the follow-up actions.
@Composable
private fun PasoFinal(
    syncMessage: String?,
    isSyncing: Boolean,
    onNewSurvey: () -> Unit,
    onRetrySync: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The result view needs both conditions. For example, isSyncing=false with
        // syncMessage=null still shows the spinner, and a non-null message while isSyncing is true
        // is hidden until syncing ends.
        if (!isSyncing && syncMessage != null) {
            // Ícono de éxito grande
            Box(
                Modifier.size(88.dp).background(Colores.exitoFondo, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.CheckCircle, null,
                    modifier = Modifier.size(52.dp), tint = Colores.exito)
            }
            Spacer(Modifier.height(20.dp))
            Text(T["guardada"], fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // syncMessage is smart-cast to a non-null String here because of the null check at the
            // top of the branch.
            Text(
                syncMessage,
                color = Colores.textoSuave,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(28.dp))
            // The click goes straight to the caller. This composable resets nothing, so starting a
            // new survey depends entirely on what onNewSurvey does.
            Button(
                onClick = onNewSurvey,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.width(8.dp))
                Text(T["nuevaEncuesta"], fontSize = 16.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Retry is reachable only from the finished state, so it cannot be pressed while the
            // spinner is showing.
            OutlinedButton(
                onClick = onRetrySync,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Default.Sync, null)
                Spacer(Modifier.width(8.dp))
                // Unlike the other labels, this text is a fixed literal rather than a T lookup.
                Text("Reintentar sync", fontSize = 14.sp)
            }
        } else {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text(T["sincronizando"], color = Colores.textoSuave)
        }
    }
}

/**
 * Writing intValue on a MutableIntState stores a primitive Int without boxing and triggers
 * recomposition of every reader.
 */
private fun setIntState(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setStringState(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * MutableLongState keeps the value as a primitive Long, and assigning longValue notifies readers
 * in the same way.
 */
private fun setLongState(target: MutableLongState, value: Long) {
    target.longValue = value
}

/**
 * A null value is accepted, so this helper can also clear a stored location.
 */
private fun setLocationState(target: MutableState<Location?>, value: Location?) {
    target.value = value
}

private fun setStringStateAlt(target: MutableState<String>, value: String) {
    target.value = value
}
