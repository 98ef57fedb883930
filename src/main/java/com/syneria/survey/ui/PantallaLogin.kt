/*
 * Draws the login screen over a vertical gradient: a logo, a title, and a card that holds the
 * email and password fields, an error banner and the sign-in button. All form values are local
 * Compose state kept with remember. Pressing the button starts a coroutine that passes the server
 * address, email and password to estado.iniciarSesion. A null result starts estado.sincronizar in
 * a child coroutine and then calls alEntrar at once, without waiting for the sync to finish. Any
 * other result becomes the error shown in the banner. Each edit to either field clears that
 * banner.
 */
package com.syneria.survey.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneria.survey.R
import com.syneria.survey.util.T
import kotlinx.coroutines.launch

/** Inicio de sesión con correo y contraseña, con ajuste opcional del servidor. */
@Composable
fun PantallaLogin(estado: Estado, alEntrar: () -> Unit) {
    // Holds the text exactly as typed. Only the blank check on the button trims it, so surrounding
    // spaces still reach iniciarSesion.
    var correo by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // Controls whether the password field shows plain text; the eye icon in the field flips it.
    var ver by remember { mutableStateOf(false) }
    // Read from the stored preferences only when this state is first created, so later changes to
    // estado.prefs.servidor do not update it while the screen stays composed. This value is what
    // gets sent to iniciarSesion.
    var srv by remember { mutableStateOf(estado.prefs.servidor) }
    var conServer by remember { mutableStateOf(false) }
    var cargando by remember { mutableStateOf(false) }
    // Starts with any notice already left in estado.avisoLogin, so the screen can open with a
    // message already showing. After that it only holds the local result of a failed sign-in.
    var error by remember { mutableStateOf(estado.avisoLogin) }
    val scope = rememberCoroutineScope()

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Colores.primario, Colores.secundario)),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll lets the column scroll when the screen is short or the keyboard covers
        // part of it. Without it, the lower fields and the button could be cut off.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Surface(shape = RoundedCornerShape(22.dp), color = Color.White, shadowElevation = 6.dp) {
                Image(painterResource(R.drawable.logo), "logo", Modifier.padding(6.dp).size(120.dp))
            }
            Spacer(Modifier.height(16.dp))
            Text("Encuestas Survey", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // Appends " · " and the country name only when paisApk has a non-space character. A
            // blank code leaves just the translated subtitle.
            Text(T.get("sub_login") + if (estado.paisApk.isNotBlank()) " · " + nombrePais(estado.paisApk) else "",
                color = Color.White.copy(.85f), fontSize = 15.sp)

            Spacer(Modifier.height(28.dp))
            // Caps the card at 460dp on wide screens. On screens narrower than that, it fills the
            // width inside the 24dp padding.
            Card(
                modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start) {

                    // Clearing error on every keystroke hides the last failure message as soon as
                    // the user starts correcting the input.
                    OutlinedTextField(correo, { correo = it; error = null },
                        Modifier.fillMaxWidth(), label = { Text(T.get("correo")) },
                        leadingIcon = { Icon(Icons.Filled.Email, null) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))

                    OutlinedTextField(clave, { clave = it; error = null },
                        Modifier.fillMaxWidth(), label = { Text(T.get("clave")) },
                        leadingIcon = { Icon(Icons.Filled.Lock, null) },
                        singleLine = true, visualTransformation = if (ver) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            IconButton({ ver = !ver }) { Icon(if (ver) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, null) }
                        })

                    // The banner is drawn only while error is non-null. It shows either the notice
                    // carried in on entry or the text that iniciarSesion returned.
                    if (error != null) {
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Colores.errorFondo) {
                            Text("⚠ " + error, Modifier.padding(12.dp), color = Color(0xFF8A1020),
                                fontSize = 13.sp)
                        }
                    }
                    Button(
                        {
                            // Sets cargando before the coroutine starts, so the button disables on
                            // the next recomposition and a second tap cannot start another
                            // sign-in. Clearing estado.avisoLogin stops the same notice from
                            // seeding error again if this screen is composed anew.
                            cargando = true; estado.avisoLogin = null
                            scope.launch {
                                // Server, account checks and questionnaire download; null means success.
                                val r = estado.iniciarSesion(srv, correo, clave)
                                // A non-null r is the failure text. The button is re-enabled and r
                                // is shown in the banner.
                                if (r != null) {
                                    cargando = false; error = r
                                } else {
                                    // launch inside the outer coroutine makes the sync a child of
                                    // it that runs alongside the rest of this block. As a result,
                                    // alEntrar on the next lines is called without waiting for the
                                    // sync to complete.
                                    launch { estado.sincronizar() }
                                    cargando = false
                                    alEntrar()
                                }
                            }
                        },
                        Modifier.fillMaxWidth().height(52.dp),
                        enabled = !cargando && correo.isNotBlank() && clave.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        // While a sign-in is running, a small white spinner replaces the label
                        // inside the disabled button.
                        if (cargando) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text(T.get("entrar"), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    }

                    // Ajuste del servidor: desactivado en esta versión.
                    if (false) {
                        TextButton({ conServer = !conServer }) {
                            Text("⚙ ${T.get("servidor")}", color = Color.White.copy(.9f))
                        }
                    }
                    if (false && conServer) {
                        OutlinedTextField(srv, { srv = it }, Modifier.fillMaxWidth(),
                            label = { Text(T.get("servidor")) }, singleLine = true,
                            placeholder = { Text("https://proyecto.supabase.co") })
                    }
                }
            }
        }
    }
}
