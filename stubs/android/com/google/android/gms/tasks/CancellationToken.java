// Stand-in for Google Play services Tasks: the token of a CancellationTokenSource (no caller cancels).
package com.google.android.gms.tasks;

public class CancellationToken {}
