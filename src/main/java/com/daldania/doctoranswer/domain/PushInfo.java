/*
 * Holds three int notification flags: push, sound and shake. The no-arg constructor keeps each at
 * its default of 1. The three-argument constructor overwrites all three.
 */
package com.daldania.doctoranswer.domain;

public class PushInfo {

    public PushInfo() {
        super();
    }

    public int getIsPush() {
        return isPush;
    }

    public PushInfo(int isPush, int isSound, int isShake) {
        super();
        this.isPush = isPush;
        this.isSound = isSound;
        this.isShake = isShake;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

    public int getIsSound() {
        return isSound;
    }

    public void setIsSound(int isSound) {
        this.isSound = isSound;
    }

    public int getIsShake() {
        return isShake;
    }

    public void setIsShake(int isShake) {
        this.isShake = isShake;
    }

    /**
     * Field initializers run before either constructor body, so the defaults of 1 apply to new
     * PushInfo() even though these fields are declared after the methods.
     */
    private int isPush = 1;

    private int isSound = 1;

    private int isShake = 1;

}
