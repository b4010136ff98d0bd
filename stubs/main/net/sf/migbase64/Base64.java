// Stand-in for net.sf.migbase64.Base64 (MiGBase64 under its old package, which no registry here
// serves), written for this project: the two methods PListData calls, handed on to
// com.migcomponents.migbase64.Base64 from com.brsanthu:migbase64:2.2.
package net.sf.migbase64;

public final class Base64 {

	public static byte[] decodeFast(byte[] sArr) {
		return com.migcomponents.migbase64.Base64.decodeFast(sArr);
	}

	public static byte[] encodeToByte(byte[] sArr, boolean lineSep) {
		return com.migcomponents.migbase64.Base64.encodeToByte(sArr, lineSep);
	}
}
