/*
 * Stand-in for the uni-app host SDK's base class of native modules. The host program brings the
 * real one; the plug-in uses none of its members.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}
