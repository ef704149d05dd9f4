/*
 * Compose UI that shows an UpdateModel's update state and drives its actions, once as a settings
 * block and once as a dialog. Both read message, progress, release, ready and busy, and their main
 * button calls install when ready and download otherwise.
 */
package ru.nordadex.game.updates

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The check button always renders, while the download or install button appears only when a
 * release exists; both are disabled while busy.
 */
@Composable fun UpdateSettings(model:UpdateModel,activity:ComponentActivity){
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
        Text("Обновление приложения",style=MaterialTheme.typography.titleMedium)
        Text("Установлена версия 0.9.70")
        Text(model.message)
        // Progress is divided by 100f, so 45 becomes 0.45 for the indicator; a null progress hides
        // the bar and label.
        model.progress?.let{ progress -> LinearProgressIndicator(progress={progress/100f},modifier=Modifier.fillMaxWidth()); Text("$progress %") }
        Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
            TextButton(onClick={model.check()},enabled=!model.busy){Text("Проверить")}
            if(model.release!=null) Button(onClick={if(model.ready)model.install(activity) else model.download()},enabled=!model.busy){Text(if(model.ready)"Установить" else "Скачать")}
        }
    }
}

@Composable fun UpdateOffer(model:UpdateModel,activity:ComponentActivity){
    // Returning early unless offer is set and release is non-null keeps the later release!! from
    // throwing.
    if(!model.offer || model.release==null)return
    // Dismissing the dialog or pressing the later button only clears offer.
    AlertDialog(
        onDismissRequest={model.offer=false},title={Text("Обновление Хато ${model.release!!.versionName}")},
        text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text(model.message);model.progress?.let{p->LinearProgressIndicator(progress={p/100f},modifier=Modifier.fillMaxWidth());Text("$p %")};Text("APK с downloads.example. Установку нужно подтвердить в окне Android.")}},
        confirmButton={Button(onClick={if(model.ready)model.install(activity) else model.download()},enabled=!model.busy){Text(if(model.ready)"Установить" else "Скачать")}},
        dismissButton={TextButton(onClick={model.offer=false}){Text("Позже")}})
}
