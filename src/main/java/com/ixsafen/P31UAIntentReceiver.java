/*
 * An empty class that declares no fields, methods or behaviour.
 */
package com.ixsafen;

public class P31UAIntentReceiver {}
