/*
 * An Application subclass that adds no fields or behaviour of its own.
 */
package com.ixsafen;

import android.app.Application;

public class EtceteraApplication extends Application
{
}
