/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.elbetec.praxis_app.ui;

abstract public class BaseUiElement {
}
