package kd.isc.iscx.platform.core.res.meta.build.util;

import kd.isc.iscb.util.misc.Hash;

public class ResNumberUtil {

    /**
     *
     * 生成资源编码
     *
     * @param dataCopy 副本ID
     * @return  资源编码
     */
    public static String generateNumber(long dataCopy) {
        // Hash of the copy id gives a stable number for the same copy.
        String number = Hash.mur32(dataCopy);       //使用hash算法生成资源编码
        char c = number.charAt(0);
        if (c >= '0' && c <= '9') {//资源编码首位不能是数字，因此在hash生成的编码位数字的时候，将其平移至字母位，简单移位即可
            // Adding 23 turns a leading digit '0'..'9' into 'G'..'P', e.g. "3ab" becomes "J3ab";
            // the digit itself stays in place.
            number = (char) (c + 71 - 48) + number;
        }
        return number;
    }


    /**
     *
     * 生成资源编码
     *
     * @param pre_number 名字前缀
     * @return  资源编码
     */
    public static String buildNumber(String pre_number) {
        // Time-based suffix, so two calls within the same millisecond give equal numbers.
        String number = Hash.mur16(System.currentTimeMillis());
        return pre_number + "_" + number;
    }

    public static String buildNumber(String pre_number, String str) {
        String number = Hash.mur16(str);
        return pre_number + "_" + number;
    }

    /**
     * 根据前缀 + {@code id} + {@code type} 的hash生成编码
     *
     * @param pre_number 名字前缀
     * @param id  ID
     * @param type  类型
     * @return number
     */
    public static String buildNumber(String pre_number, long id, String type) {
        String number = Hash.mur16(id + type);
        return pre_number + "_" + number;
    }
}
