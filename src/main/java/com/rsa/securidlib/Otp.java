package com.rsa.securidlib;

/**
 * A passcode and the seconds left in its interval.
 */
public class Otp {
    private final String otp;
    private final int timeRemaining;

    public Otp(String otp, int timeRemaining) {
        this.otp = otp;
        this.timeRemaining = timeRemaining;
    }

    public String getOtp() {
        return this.otp;
    }

    public int getTimeRemaining() {
        return this.timeRemaining;
    }
}
