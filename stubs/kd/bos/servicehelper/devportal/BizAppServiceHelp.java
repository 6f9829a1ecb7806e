// Stand-in for the Kingdee Cosmic platform: the application a form belongs to; every form here is the MDS module's.
package kd.bos.servicehelper.devportal;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /**
     * formNum is ignored in this stub, unlike the platform, which returns the form's own
     * application.
     */
    public static String getAppIdByFormNum(String formNum) {
        return "mds";
    }
}
