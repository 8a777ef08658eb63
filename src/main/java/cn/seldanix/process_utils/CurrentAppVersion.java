package cn.seldanix.process_utils;

public class CurrentAppVersion {
    /**
     * The number after the last dot: "1.2.3.4903" gives 4903. A last part that is no number
     * gives 0.
     */
    public static int getRevisionFromVerName(String ver_name) {
        try {
            return Integer.parseInt(ver_name.substring(ver_name.lastIndexOf('.') + 1));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
