/*
 * Empty abstract base type for doctor providers; declares no members.
 */
package com.elbetec.praxis_app.doctors.providers;

public abstract class DoctorProviderBase {
}
