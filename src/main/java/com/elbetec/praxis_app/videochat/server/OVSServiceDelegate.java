package com.elbetec.praxis_app.videochat.server;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * What OVSService reports of a call in session: the doctor ended it, it broke off, and the
 * doctor's session description and ICE candidates.
 */
public interface OVSServiceDelegate {
    void onDoctorEndedCall();

    /**
     * The call broke off, as opposed to the doctor ending it.
     */
    void doCallBreak();

    /**
     * The lobby takes this as the start of the session.
     */
    void onGotSessionDescription(SessionDescription sessionDescription);

    void onGotCandidate(IceCandidate candidate);
}
