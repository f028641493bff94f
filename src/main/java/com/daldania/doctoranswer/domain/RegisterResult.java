/*
 * Maps a registration reply into nested beans: top-level result and description, plus data holding
 * the user's id, name and six device flags. Every field stays null until a setter runs. The flags
 * here are Strings, while PushInfo keeps its own flags as ints, so moving values between them
 * needs a conversion.
 */
package com.daldania.doctoranswer.domain;

/**
 * 注册返回bean
 */
public class RegisterResult {
    /**
     * Kept as an unparsed String; nothing in this class checks its value.
     */
    private String result;

    private String description;

    /**
     * umDeviceInfo : {"isPush":"0","isSound":"0","isShake":"0","isRemindPush":"1","isRemindSound":"1","isRemindShake":"1"}
     */
    private DoctorInfo data;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DoctorInfo getData() {
        return data;
    }

    public void setData(DoctorInfo data) {
        this.data = data;
    }

    /**
     * Declared static so it can be created without an enclosing RegisterResult instance, which
     * bean mappers need.
     */
    public static class DoctorInfo {
        private String userId;

        private String userName;

        /**
         * isPush : 0
         * isSound : 0
         * isShake : 0
         * isRemindPush : 1
         * isRemindSound : 1
         * isRemindShake : 1
         */
        private UmengDeviceInfo umDeviceInfo;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public UmengDeviceInfo getUmDeviceInfo() {
            return umDeviceInfo;
        }

        public void setUmDeviceInfo(UmengDeviceInfo umDeviceInfo) {
            this.umDeviceInfo = umDeviceInfo;
        }

        /**
         * All six flags are kept as Strings, as in the sample values in the comment above, so
         * comparing them with int flags needs parsing first.
         */
        public static class UmengDeviceInfo {
            private String isPush;
            private String isSound;
            private String isShake;
            /**
             * The three remind flags are stored independently of isPush, isSound and isShake; no
             * code here derives one set from the other.
             */
            private String isRemindPush;
            private String isRemindSound;
            private String isRemindShake;

            public String getIsPush() {
                return isPush;
            }

            public void setIsPush(String isPush) {
                this.isPush = isPush;
            }

            public String getIsSound() {
                return isSound;
            }

            public void setIsSound(String isSound) {
                this.isSound = isSound;
            }

            public String getIsShake() {
                return isShake;
            }

            public void setIsShake(String isShake) {
                this.isShake = isShake;
            }

            public String getIsRemindPush() {
                return isRemindPush;
            }

            public void setIsRemindPush(String isRemindPush) {
                this.isRemindPush = isRemindPush;
            }

            public String getIsRemindSound() {
                return isRemindSound;
            }

            public void setIsRemindSound(String isRemindSound) {
                this.isRemindSound = isRemindSound;
            }

            public String getIsRemindShake() {
                return isRemindShake;
            }

            public void setIsRemindShake(String isRemindShake) {
                this.isRemindShake = isRemindShake;
            }
        }
    }
}
