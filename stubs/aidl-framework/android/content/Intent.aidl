// Declares the framework parcelable for aidl's -I path (the OpenVPN stand-in AIDL returns an Intent).
package android.content;

parcelable Intent;
