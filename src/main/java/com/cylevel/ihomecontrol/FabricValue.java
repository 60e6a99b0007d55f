/*
 * Three attribute values that FabricAnalytics logs by name(): Login, SignUp and AutoLogin.
 */
package com.cylevel.ihomecontrol;

enum FabricValue
{
    Login,
    SignUp,
    AutoLogin
}
