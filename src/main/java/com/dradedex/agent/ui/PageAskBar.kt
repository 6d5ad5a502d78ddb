package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaIcons

/** The bar under the page to ask about it. */
@Composable
fun PageAskBar(chat: PageChat, modifier: Modifier = Modifier) {
    var question by remember(chat.url) { mutableStateOf("") }
    val send = { chat.send(question); question = "" }
    Row(modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = question,
            onValueChange = { question = it },
            modifier = Modifier.weight(1f).testTag("page-ask"),
            placeholder = { Text("Ask about this page") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { send() }),
        )
        IconButton(onClick = send, enabled = question.isNotBlank(), modifier = Modifier.testTag("page-ask-send")) {
            Icon(HanaIcons.up, contentDescription = "Ask")
        }
    }
}
