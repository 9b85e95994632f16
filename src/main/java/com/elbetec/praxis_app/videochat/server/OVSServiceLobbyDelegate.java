package com.elbetec.praxis_app.videochat.server;

/**
 * What OVSService reports in the lobby: the server's ping, a required app update, the doctor
 * coming online or going offline, and the doctor's call.
 */
public interface OVSServiceLobbyDelegate {
    /**
     * Each ping is to be answered with OVSService.doPong, as the lobby does.
     */
    void onPing();

    void onUpdateRequired();

    void onDoctorOnline();

    void onDoctorOffline();

    void onDoctorCall();
}
