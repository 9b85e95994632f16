package com.elbetec.praxis_app;

import android.content.Context;

import common.ServiceLocator;

/**
 * Makes the app's services for the ServiceLocator: a service that needs the app's context gets
 * the application context, the others are made with their no-argument constructor.
 */
public class MyServiceFactory implements ServiceLocator.Factory {

    @Override
    public <T> T create(Class<T> cls) {
        try {
            try {
                // A public Context constructor is preferred and gets the application context, not
                // an activity's.
                return cls.getConstructor(Context.class).newInstance(MyApplication.getAppContext());
            } catch (NoSuchMethodException e) {
                return cls.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            // Reached when a class has neither public constructor or its constructor throws.
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }
}
