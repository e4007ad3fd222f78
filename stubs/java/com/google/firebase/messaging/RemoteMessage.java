// Plain stand-in for Firebase Cloud Messaging's message (the app reads none of its members).
package com.google.firebase.messaging;

public class RemoteMessage {
}
