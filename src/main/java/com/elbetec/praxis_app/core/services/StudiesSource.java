/*
 * A deprecated class whose sync method does no work and simply returns DataStream.just with an
 * empty string.
 */
package com.elbetec.praxis_app.core.services;

import reactive.DataStream;

@Deprecated
public class StudiesSource {

    public DataStream syncAllForms() {

        return DataStream.just("");

    }

}
