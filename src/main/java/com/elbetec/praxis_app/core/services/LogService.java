/*
 * Keeps a semicolon-separated debug log in debug_log.csv in the app's files directory and writes a
 * header row when the file is first created. It also passes ActionContext objects to the
 * subscribers of a PublishSubject.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.Context;

import common.ActionContext;
import common.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Writes semicolon-separated debug lines to debug_log.csv in app storage and forwards action
 * contexts through a subject.
 */
public class LogService {
    private static final String TAG="LogService";
    public static final String logFilename="debug_log.csv";
    public PublishSubject<ActionContext> subject;

    public LogService(){
        subject=PublishSubject.create();
    }

    public void appendToLogFile(String logMessage) {
        try {
            Context ctx = Strings.getContext().getApplicationContext();
            File dir = ctx.getFilesDir();
            File file=new File(dir,logFilename);
            // Each appended message starts with a newline, so the header that createLogFile writes
            // without a trailing newline still ends its own row.
            if(file.exists()){
                FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
                BufferedWriter bw = new BufferedWriter(fw);

                bw.write("\n"+logMessage);
                bw.close();
            }else{
                file.createNewFile();

                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);

                bw.write("Time;Position;Message;Code;\n"+logMessage);
                bw.close();
            }

        } catch (Exception e) {
            // Write failures are only printed and never reach the caller.
            e.printStackTrace();
        }
    }

    public void createLogFile(){
        try {
            Context ctx = Strings.getContext().getApplicationContext();
            File dir = ctx.getFilesDir();
            File file=new File(dir,logFilename);
            if(!file.exists()){
                file.createNewFile();

                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);

                bw.write("Time;Position;Message;Code;");
                bw.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(ActionContext c) {
        // A PublishSubject replays nothing, so only the subscribers present at this call receive
        // the context.
        this.subject.onNext(c);
    }
}
