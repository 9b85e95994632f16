/*
 * Abstract class with no members; it declares no behavior of its own.
 */
package com.elbetec.praxis_app.core.activities;

public abstract class ActivityBase {
}
