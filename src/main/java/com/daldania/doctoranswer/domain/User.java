/*
 * Bundles a user id with that user's PushInfo settings and a DoctorInfo record. The no-arg
 * constructor gives an empty id, a PushInfo with every flag at 1 and a fresh DoctorInfo, so
 * getters never return null unless nulls are passed in.
 */
package com.daldania.doctoranswer.domain;

public class User {
    private String userId = "";

    private PushInfo umengDeviceInfo = new PushInfo();

    private DoctorInfo doctorData = new DoctorInfo();

    /**
     * Replaces all three defaults with the arguments as given; passing null here, or to a setter,
     * makes the matching getter return null.
     */
    public User(String userId, PushInfo umengDeviceInfo, DoctorInfo doctorData) {
        super();
        this.userId = userId;
        this.umengDeviceInfo = umengDeviceInfo;
        this.doctorData = doctorData;
    }

    public User() {
        super();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PushInfo getUmengDeviceInfo() {
        return umengDeviceInfo;
    }

    public void setUmengDeviceInfo(PushInfo umengDeviceInfo) {
        this.umengDeviceInfo = umengDeviceInfo;
    }

    public DoctorInfo getDoctorData() {
        return doctorData;
    }

    public void setDoctorData(DoctorInfo doctorData) {
        this.doctorData = doctorData;
    }
}
