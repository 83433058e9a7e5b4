/*
 * Builds billing SMS details for a purchase from a text resource bundled with the application.
 * getSMSPackInfo checks the ids and the amount, then calls getFeeSMSInfo. That method reads the
 * resource and picks code set 1 or 2. It decodes the code and destination, and may pick one of
 * several ';'-separated variants by the current time. It then fills the '|' placeholder in the
 * code with the ids. A destination starting with 'X' means a free message is also needed, and
 * getFreeSMSInfo builds that message the same way. The results fill an SMSPackInfoVO, and each
 * lookup rereads the resource.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 降价短代信息读取类
 */
public class SMSPackInfoReader {
    /**
     * 计费代码1
     */
    private static final String DJ_SMS_CODE1 = "DJSMSCode1";
    /**
     * 短信发送目标号码1
     */
    private static final String DJ_SMS_DEST1 = "DJSMSDest1";
    /**
     * 描述
     */
    private static final String DJ_SMS_DESC1 = "DJSMSDesc1";
    
    /**
     * Second code set, used the same way as the first when it is chosen.
     */
    private static final String DJ_SMS_CODE2 = "DJSMSCode2";
    private static final String DJ_SMS_DEST2 = "DJSMSDest2";
    private static final String DJ_SMS_DESC2 = "DJSMSDesc2";
    
    /**
     * Free-message code and destination, read only when the chosen destination starts with 'X'.
     */
    private static final String DJ_SMS_FREE_CODE = "DJFreeCode";
    private static final String DJ_SMS_FREE_DEST = "DJFreeDest";

    /**
     * A value of "1", or "1" in the matching variant entry, fills the placeholder with the base-62
     * form of the ids instead of the plain ids.
     */
    private static final String DJ_SMS_SHORT_CODE1 = "DJSMSShortCode1";
    private static final String DJ_SMS_SHORT_CODE2 = "DJSMSShortCode2";
    /**
     * 最大允许的整数值
     */
    private static final int MAX_CODE_INTEGER = 916132831;
    /**
     * 获取免费短信信息
     * @param cpId cpid
     * @param gameId 游戏id
     * @param actionId 动作id
     * @param machineId 终端型号
     * @param fee 计费金额
     * @return 免费的短信信息
     */
    private static String[] getFreeSMSInfo(String cpId,
            String gameId, String actionId,
            String machineId,
            String fee)
    {
        try {
            String binRaw = readBinRaw();
            String codePart = getFieldValue(binRaw, DJ_SMS_FREE_CODE);
            String destPart = getFieldValue(binRaw, DJ_SMS_FREE_DEST);
            codePart = decodeInfo(codePart);
            destPart = decodeInfo(destPart);
            if (codePart.indexOf(59) > 0)	{//检查是否有;了
                String lstCodeParts[] = split(codePart, ";");
                String lstDestParts[] = split(destPart, ";");
                // One time-based index is used for both the code list and the destination list, so
                // both need the same number of entries.
                int randomPos = (int)(System.currentTimeMillis() % lstCodeParts.length);
                codePart = lstCodeParts[randomPos];
                destPart = lstDestParts[randomPos];
            }
            int n = codePart.indexOf('|');
            // Replaces '|' with cpId, gameId, actionId and machineId in that order, then appends
            // "-" and the fee. For example, "AB|C" with 001, 002, 03, 000 and fee 10 becomes
            // "AB00100203000C-10".
            codePart = (new StringBuffer()).append(codePart.substring(0, n)).append(cpId).append(gameId).append(actionId).append(machineId).append(codePart.substring(n + 1)).append("-").append(fee).toString();
            return (new String[] {
                    destPart, codePart
            });
        }
        catch(Exception e)
        {
            // Every failure ends up here as one error, including a missing field (null), a missing
            // '|' or lists of different lengths.
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    /**
     * 获取计费信息
     * @param cpId cpid
     * @param gameId 游戏id
     * @param actionId 动作id
     * @param machineId 终端型号
     */
    private static String[] getFeeSMSInfo(String cpId, String gameId, String actionId, String machineId)
    {
        try
        {
            int n;
            boolean flag;
            String binRaw = readBinRaw();
            // 先确定可以使用哪一个计费号码
            String code1 = getFieldValue(binRaw, DJ_SMS_CODE1);
            String code2 = getFieldValue(binRaw, DJ_SMS_CODE2);

            // If both codes are blank, no code set can be used.
            if( (code1 == null || code1.length() == 0) &&
                    (code2 == null || code2.length() == 0) )
            {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            boolean needParse2 = false;
            // Set 2 is chosen when it is present and either code 1 is blank or the last decimal
            // digit of the current time is 0 to 6.
            if( code2 != null && code2.length() > 0 &&
                    (System.currentTimeMillis() % 10 < 7 || (code1 == null || code1.length() == 0) ) )
            {
                needParse2 = true;
            }

            if( !needParse2 )
            {
                code1 = decodeInfo(code1);
                String codePart = code1;
                String destPart = getFieldValue(binRaw, DJ_SMS_DEST1);
                destPart = decodeInfo(destPart);
                String desc = getFieldValue(binRaw, DJ_SMS_DESC1);
                String shortCode1 = getFieldValue(binRaw, DJ_SMS_SHORT_CODE1);
                // Without variants, this single flag decides whether the base-62 form is used.
                flag = "1".equals( shortCode1 );

                if(codePart.indexOf(';') > 0)	{
                    String lstCodeParts[] = split(codePart, ";");
                    String lstDestParts[] = split(destPart, ";");
                    String lstDescParts[] = split(desc, ";");
                    int randomPos = (int)(System.currentTimeMillis() % lstCodeParts.length);
                    // A per-variant short-code list overrides flag with its entry at the same
                    // random index.
                    if( shortCode1 != null && shortCode1.length() > 0 )
                    {
                        String t[] = split(shortCode1, ";");
                        flag = "1".equals(t[randomPos]);
                    }
                    codePart = lstCodeParts[randomPos];
                    destPart = lstDestParts[randomPos];
                    desc = lstDescParts[randomPos];
                }

                // A leading 'X' strips that letter from the returned number, keeps only the text
                // before '|', and sets element 4 to "true" so the caller also builds a free
                // message.
                boolean flag2 = destPart.toUpperCase().startsWith("X");
                n = codePart.indexOf('|');
                if(flag2)
                {
                    codePart = codePart.substring(0, n);
                } else
                if(flag)
                {
                    // The text after '|' is used as the channel number in the base-62 encoding.
                    codePart = codePart.substring(0, n) + getWordsFromNumber(cpId, gameId, codePart.substring(n + 1));
                } else
                {
                    codePart = (new StringBuffer()).append(codePart.substring(0, n)).append(cpId).append(gameId).append(actionId).append(machineId).append(codePart.substring(n + 1)).toString();
                }
                // Returns destination, content, the set number ("1") as unit price, description
                // and the free-message flag.
                return (new String[] {
                        flag2 ? destPart.substring(1) : destPart, codePart, "1", desc,
                        (flag2 ? "true" : "false")
                });
            }

            // Same steps as the set-1 branch, using the set-2 fields, and "2" goes in the
            // unit-price slot.
            code2 = decodeInfo(code2);
            String codePart = code2;
            String destPart = getFieldValue(binRaw, DJ_SMS_DEST2);
            destPart = decodeInfo(destPart);
            String desc = getFieldValue(binRaw, DJ_SMS_DESC2);
            String shortCode2 = getFieldValue(binRaw, DJ_SMS_SHORT_CODE2);
            boolean flag2 = "1".equals(shortCode2);

            if(codePart.indexOf(';') > 0)	{
                String lstCodeParts[] = split(codePart, ";");
                String lstDestParts[] = split(destPart, ";");
                String lstDescParts[] = split(desc, ";");
                int randomPos = (int)(System.currentTimeMillis() % lstCodeParts.length);
                if( shortCode2 != null && shortCode2.length() > 0 )
                {
                    String t[] = split(shortCode2, ";");
                    flag2 = "1".equals(t[randomPos]);
                }
                codePart = lstCodeParts[randomPos];
                destPart = lstDestParts[randomPos];
                desc = lstDescParts[randomPos];
            }

            boolean flag3 = destPart.toUpperCase().startsWith("X");
            n = codePart.indexOf('|');
            if(flag3)
            {
                codePart = codePart.substring(0, n);
            } else
            if(flag2)
            {
                codePart = codePart.substring(0, n) + getWordsFromNumber(cpId, gameId, codePart.substring(n + 1));
            } else
            {
                codePart = (new StringBuffer()).append(codePart.substring(0, n)).append(cpId).append(gameId).append(actionId).append(machineId).append(codePart.substring(n + 1)).toString();
            }
            return (new String[] {
                    flag3 ? destPart.substring(1) : destPart, codePart, "2", desc,
                    (flag3 ? "true" : "false")
            });
        }
        catch(IOException ioexception)
        {
            // Only an IOException from reading the resource is caught here. Other exceptions pass
            // through unchanged.
            ioexception.printStackTrace();
        }
        throw new IllegalArgumentException("未找到收费代码！");
    }

    /**
     * 外部接口，获取短信短代信息
     * @throws IllegalArgumentException
     */
    public static SMSPackInfoVO getSMSPackInfo(String cpId, String gameId,
            String actionId, String terminalId, String payMoney)
        throws IllegalArgumentException
    {
        verifyParams(cpId, gameId, actionId, terminalId, payMoney);

        SMSPackInfoVO smsPack = new SMSPackInfoVO();

        int cnt;
		int unitPrice;
        // A null terminal id falls back to "000" and a null action id to "00", matching the
        // lengths verifyParams requires.
        String finalTerminalId = terminalId != null ? terminalId : "000";

        String finalActionId = actionId != null ? actionId : "00";

        int finalFee = Integer.parseInt(payMoney);
        String feeInfo[] = getFeeSMSInfo(cpId, gameId, finalActionId, finalTerminalId);
        // The unit price is the number of the chosen code set, so it is 1 or 2.
        unitPrice = Integer.parseInt(feeInfo[2]);
        smsPack.setFeeSMSNum(feeInfo[0]);
        smsPack.setFeeSMSContent(feeInfo[1]);
        smsPack.setFeeSMSUnitPrice(unitPrice);
        smsPack.setFeeSMSTitle(feeInfo[3]);
        // For example, an amount of 10 at unit price 2 gives 5 messages. verifyParams has already
        // made the amount even, so both prices divide it exactly.
        cnt = finalFee / unitPrice;
        smsPack.setFeeSMSCnt(cnt);

        boolean hasFree = feeInfo[4].equals("true");
        // True only when the chosen destination began with 'X'.
        if(hasFree)
        {
            String freeInfo[] = getFreeSMSInfo(cpId, gameId, finalActionId, finalTerminalId, payMoney);
            smsPack.setFreeSMSNum(freeInfo[0]);
            smsPack.setFreeSMSContent(freeInfo[1]);
        }
        return smsPack;
    }
    /**
     * 判断是否为整数
     */
    private static boolean isNumeric(String value)
    {
        try
        {
            // Any parse failure, including null input, returns false. Signed text such as "-1"
            // still counts as numeric.
            Integer.parseInt(value);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    /**
     * 验证参数的合法性
     * @throws IllegalArgumentException
     */
    private static void verifyParams(String cpId, String gameId,
            String actionId, String terminalId, String payMoney)
        throws IllegalArgumentException
    {
        // cpId and gameId must both be present, three characters long and parse as int.
        if(cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId))
        {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}
        // actionId and terminalId are optional; when present they need two and three characters.
        if(actionId != null && (actionId.length() != 2 || !isNumeric(actionId)))
        {
			throw new IllegalArgumentException("无效动作ID！");
		}
        if(terminalId != null && (terminalId.length() != 3 || !isNumeric(terminalId)))
        {
			throw new IllegalArgumentException("无效机型ID！");
		}
        // The amount must be at most two characters and parse as int, and the next check requires
        // it to be even. "10" passes, while "7" and "100" fail.
        if( (payMoney == null) || (payMoney.length() > 2) || !isNumeric(payMoney) )
        {
			throw new IllegalArgumentException("无效计费金额！");
		}
        if(Integer.parseInt(payMoney) % 2 != 0)
        {
			throw new IllegalArgumentException("无效计费金额！");
		}
    }

    /**
     * 读取短信出票INFO
     * @throws IOException
     */
    private static String readBinRaw() throws IOException
    {
        StringBuffer b = new StringBuffer();
        InputStream stream = null;
        try
        {
            // Loads /dcn.bin from the classpath root. A missing resource gives a null stream, so
            // the read throws NullPointerException.
            stream = (new Object()).getClass().getResourceAsStream("/dcn.bin");
            byte[] buffer = new byte[512];
            int len = 0;
            while ((len = stream.read(buffer)) > 0)
            {
                b.append(new String(buffer, 0, len, "UTF-8"));
            }
        }
        finally
        {

            if(stream != null)
            {
                stream.close();
            }
        }
        // Carriage returns become spaces, so the trim in getFieldValue removes them from CRLF
        // lines.
        return b.toString().replace('\r', ' ');
    }

    /**
     * 解析字段值
     * @param binRaw
     * @param fieldName
     */
    private static String getFieldValue(String binRaw, String fieldName)
    {
        // Scans the text one '\n'-terminated line at a time and matches the field name as a line
        // prefix. The value is everything after the first ':', or the whole line if there is no
        // ':'. A last line without a trailing newline is never checked, a newline at offset 0
        // stops the scan, and a name that is not found returns null.
        int next = 0;
        int n = binRaw.indexOf("\n");
        String t = null;
        while(n > 0)
        {
            t = binRaw.substring(next, n).trim();
            if(t.startsWith(fieldName))
            {
                return t.substring(t.indexOf(':') + 1);
            }
            next = n + 1;
            n = binRaw.indexOf("\n", next);
        }
        return null;
    }

    /**
     * Splits on every delimiter and keeps empty pieces, including a trailing one. "a;;b" gives
     * {"a", "", "b"} and "a;" gives {"a", ""}.
     */
    private static String[] split(String str, String delimiter) {
		Vector vector = new Vector();
		int i = 0;
		int delimiterLength = delimiter.length();
		int j;
		for (; str.indexOf(delimiter, i) >= i; i = j
				+ delimiterLength) {
			j = str.indexOf(delimiter, i);
			if (j == i) {
				vector.addElement("");
			} else {
				vector.addElement(str.substring(i, j));
			}
		}

		if (i < str.length()) {
			vector.addElement(str.substring(i));
		} else {
			vector.addElement("");
		}
		String parts[] = new String[vector.size()];
		vector.copyInto(parts);
		return parts;
	}

    // Drops the last character and shifts digits and upper-case letters back.
    private static String decodeInfo(String info) {
		// Digits 0–2 become 7–9 and 3–9 become 0–6. Letters A–C become X–Z and D–Z become A–W, so
		// each range rotates back by three. An empty string makes this substring call throw.
		info = info.substring(0, info.length() - 1);
		byte source[] = info.getBytes();
		byte decoded[] = new byte[source.length];
		for (int i = 0; i < decoded.length; i++)
			if (source[i] >= 48 && source[i] <= 57)
				decoded[i] = (byte) (source[i] + (source[i] > 50 ? -3 : 7));
			else if (source[i] >= 65 && source[i] <= 90)
				decoded[i] = (byte) (source[i] + (source[i] > 67 ? -3 : 23));
			else
				decoded[i] = source[i];

		return new String(decoded);
	}

	// Encodes the concatenated ids in base 62, left-padded with '0' to five characters.
	private static String getWordsFromNumber(String cpId, String gameId,
			String channelId) {
		// The ids are joined as decimal text before parsing. "001" + "002" + "5" gives 10025,
		// which encodes as remainders 43, 37, 2, that is "2bh", padded to "002bh".
		int i = Integer.parseInt(cpId + gameId + channelId);
		// The limit also keeps the parsed value within int range checks before encoding.
		if (i > MAX_CODE_INTEGER)
			throw new IllegalArgumentException((new StringBuffer())
					.append("cpId:").append(cpId).append("gameId:").append(
							gameId).append("channelId:").append(channelId)
					.append(", too large! unsupports!@_@").toString());
		byte digits[] = new byte[200];
		int l = 0;
		int j = i;
		do {
			int k = j % 62;
			byte digit;
			// Remainders 0–9 map to '0'–'9', 10–35 to 'A'–'Z' and 36–61 to 'a'–'z'.
			if (k >= 10 && k < 36)
				digit = (byte) ((k - 10) + 65);
			else if (k >= 36 && k < 62)
				digit = (byte) ((k - 36) + 97);
			else
				digit = (byte) ((k - 0) + 48);
			digits[l++] = digit;
			// When i falls below 62, the loop stops after writing its last digit, so 0 gives "0".
			j = i >= 62 ? (i - k) / 62 : -1;
			i = j;
		} while (j != -1);
		// digits is filled least significant first, and the unused zero bytes after the filled
		// part are dropped by reverseAndTrim.
		String s = new String(reverseAndTrim(digits));
		// Results of five or more characters come back without padding.
		int padCount = 5 - s.length();
		if (padCount == 0)
			return s;
		StringBuffer stringbuffer = new StringBuffer();
		for (int p = 0; p < padCount; p++)
			stringbuffer.append('0');

		stringbuffer.append(s);
		return stringbuffer.toString();
	}

    /**
     * Reverses the array and keeps its last i bytes, where i counts the positive bytes. This works
     * because the filled digits sit at the front of the array, so after reversal they are at the
     * end.
     */
    private static byte[] reverseAndTrim(byte arr[]) {
        byte result[] = new byte[arr.length];
        int i = 0;
        for (int j = 0; j < arr.length; j++) {
            byte e = arr[j];
            if (e > 0)
                i++;
            result[arr.length - j - 1] = e;
        }
        byte result2[] = new byte[i];
        for (int i1 = 0; i1 < i; i1++) {
            result2[i1] = result[(result.length - i) + i1];
        }

        return result2;
    }
}
