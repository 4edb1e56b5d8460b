package de.welvalor.jta;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteUtil {

	private static Hashtable inlineFuncHM = new Hashtable();

	private static ByteUtil instance = null;

	public static ByteUtil getInstance(){
		if(instance ==null)
		{
			synchronized(ByteUtil.class){
				if(instance ==null)
				{
					instance = new ByteUtil();
				}
			}
		}
		return instance;
	}

	private final static byte start = 0x1b;
	private final static byte end = 0x6d;

	private static String trim(byte[] b, byte[] p) {
		byte[] buf = new byte[b.length];
		int i = 0, j = 0, k = 0, countLength = 0;
		for (i = 0; i < b.length; i++) {

			if (b[i] != p[countLength]) {
				// flush the bytes of the broken partial match
				for (k = 0; k < countLength; k++) {
					buf[j++] = b[i - countLength + k];
				}
				countLength = 0;
			} else {
				countLength++;
			}

			if (countLength == 0 && i < b.length) {
				buf[j] = b[i];
				j++;
			}

			if (countLength == p.length) {
				countLength = 0;
			}
		}
		return new String(buf, 0, j);
	}

	private static String trim(byte[] b, byte p) {
		byte[] buf = new byte[b.length];
		int i = 0, j = 0;
		for (i = 0; i < b.length; i++) {
			if (b[i] != p) {
				buf[j] = b[i];
				j++;
			}
		}
		return new String(buf, 0, j);
	}
	public static String trim(byte[] b,byte start,byte end){
		return trim(b,b.length,start,end);
	}
	public static String trim1(byte[] b, int n,byte start, byte end) {
		byte[] buf = new byte[n];
		int i = 0, j = 0, countLength = 0;

		for (i = 0; i < n; i++) {

			if (b[i] == start) {

				countLength++;
			}


			if (b[i] >= 32 && b[i] <= 126 ) {

				buf[j] = b[i];
				j++;

			}
			System.out.println(b[i]);
			if (b[i] == 13) {

				buf[j] = b[i];
				j++;

			}
			if (b[i] == 10) {

				buf[j] = b[i];
				j++;

			}

		}
		String s = new String(buf, 0, j);
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		return s;
	}

	public static String trim(byte[] b, int n,byte start, byte end) {
		byte[] buf = new byte[n];
		int i = 0, j = 0, countLength = 0;
		for (i = 0; i < n; i++) {

			if (b[i] == start) {

				countLength++;
			}


			 if ((b[i] & 0xff) >= 32 && (b[i] & 0xff) <= 255) {

				buf[j] = b[i];
				j++;

			}
			if (b[i] == 13) {

				buf[j] = b[i];
				j++;

			}
			if (b[i] == 10) {

				buf[j] = b[i];
				j++;

			}
			if (b[i] == end || b[i] == 10 || b[i] == 13) {
				countLength = 0;

			}

		}
		String rs = new String(buf, 0, j);
		rs = rs.replaceAll("","");

		return rs;
	}

	public final static String encodeHex(byte bytes[]) {
        StringBuffer buff = new StringBuffer(bytes.length * 2);
        String b;

        for (int i = 0; i < bytes.length; i++) {
            b = Integer.toHexString(bytes[i]);
            buff.append(b.length() > 2 ? b.substring(6, 8) : b);
            buff.append(" ");
        }

        return buff.toString();
    }

	public String filterWorngChar(byte[] b, int n){

		String rs = new String(b, 0, n);
		rs = rs.replaceAll("", "");
		return rs;
	}

	public String filterWorngString(String rs){

		rs = rs.replaceAll("", "");
		rs = rs.replace("", "");
		rs = rs.replace("", "");
		rs = rs.replace("", "");
		rs = rs.replace("", "");
		rs = rs.replace("", "");
		rs = rs.replace("", "");
		return rs;
	}




	public static void main1(String[] args) throws Exception {

		String regex = "";
		Pattern pattern = Pattern.compile(regex);

		String candidate = "";
		candidate+="";
		candidate+="";
		Matcher matcher = pattern.matcher(candidate);
		while(matcher.find()){
			String msg = "";
			msg+=matcher.group();
			msg+="";
			System.out.println(msg);
		}

	}

	public static void main(String[] args) {

		String sb = "";


		System.out.println(sb.replaceAll("", ""));

		try {
			System.out.println(new String(sb.getBytes(""),""));
			System.out.println(getInstance().filterWorngString(new String(sb.getBytes(""),"")));
			System.out.println(getInstance().filterWorngString(sb));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println(System.getProperty(""));


	}


}
