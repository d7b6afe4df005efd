/*
 * String helpers that reorder characters in fixed patterns or turn lowercase hex pairs into
 * characters, and decrypt chains them in a set order. Each reordering helper returns a string of
 * the same length as its input.
 */
package com.selrador.dbsk.other;

import java.util.Arrays;

public class CommonMethod {
	public String ReverseChars(String szSour)
	{
		// Copies the characters from last to first, so "abc" becomes "cba".
		int i = szSour.length();
		int j = 0;
		int m = 0;
		char[] arrSour = szSour.toCharArray();
		char[] arrDest = new char[szSour.length()];

		for (j = i; j >= 1; j--)
		{
			arrDest[m] = arrSour[j - 1];
			m++;
		}
		return String.valueOf(arrDest);
	}

	//交换相邻字节的顺序
	public String SwapNeighbour(String szSour)
	{
		char[] buf = new char[szSour.length()];
		Arrays.fill(buf, (char) 0);
		int i = 0;
		int j = 0;
		int p = 0;
		int iSrLen = szSour.length();

		char[] arrSour = szSour.toCharArray();

		/**
		 * 交换相邻字节的顺序
		 * 例如 12345678转换后为:21436587
		 */
		for (i = 0; i < iSrLen; i = i + 2)
		{
			//判断是否还有剩余的字节
			if (i + 1 < iSrLen)
			{
				buf[p] = arrSour[i + 1];
				p++;
				buf[p] = arrSour[i];
				p++;
			}
			else
			{
				buf[p] = arrSour[i];
				p++;
			}
		}

		return String.valueOf(buf);
	}

	public String SwapHeadTailHT(String szSour)
	{
		int len = szSour.length();
		if (len < 3)
		{
			return szSour;
		}

		char c = 'a';
		int iC = len / 2;
		char[] buf = new char[szSour.length()];
		char[] arrSour = szSour.toCharArray();
		Arrays.fill(buf, (char) 0);
		/**
		 * 交换头尾对应字节的顺序
		 * 例如 12345678转换后为:87645321
		 */
		for (int k = 0; k < arrSour.length; k++)
		{
			buf[k] = arrSour[k];
		}

		// Stops one short of the middle pair, so indexes iC-1 and iC are never swapped. For odd
		// lengths the last character also stays in place, so 12345 becomes 42315.
		for (int i = 0; i < iC - 1; i++)
		{
			c = buf[iC * 2 - 1 - i];
			buf[iC * 2 - 1 - i] = buf[i];
			buf[i] = c;
		}

		return (String.valueOf(buf));
	}

	public String SwapHeadTailSerial(String szSour)
	{
		int len = szSour.length();
		if (len < 3)
		{
			return szSour;
		}

		char c = 'a';
		int iC = len / 2;

		char[] buf = new char[szSour.length()];
		char[] arrSour = szSour.toCharArray();
		Arrays.fill(buf, (char) 0);
		/**
		 * 交换头尾对应字节的顺序
		 * 例如 12345678转换后为:56781234
		 */
		for (int k = 0; k < arrSour.length; k++)
		{
			buf[k] = arrSour[k];
		}

		// For odd lengths the two halves are the first iC characters and the next iC characters,
		// so the last character stays in place and 12345 becomes 34125.
		for (int i = 0; i < iC; i++)
		{
			c = buf[iC + i];
			buf[iC + i] = buf[i];
			buf[i] = c;
		}

		return (String.valueOf(buf));
	}

	public String h2s(String szSourHex)
	{
		String ret = "";
		char[] asd = new char[szSourHex.length()];
		Arrays.fill(asd, (char) 0);

		String hexString = "0123456789abcdef";
		int len = szSourHex.length();

		for (int i = 0; i < len / 2; i++)
		{
			// Looks up only lowercase digits, and each pair gives one char, so "4142" gives "AB".
			// An odd trailing digit is dropped.
			int n = hexString.indexOf(szSourHex.charAt(2 * i)) * 16 + hexString.indexOf(szSourHex.charAt(2 * i + 1));
			char ch = (char) n;
			ret = ret + ch;
		}
		return ret;
	}


	public String decrypt(String szSour0)
	{
		if (szSour0 == null || szSour0.equalsIgnoreCase(""))
		{
			return "";
		}
		char[] arrSour = szSour0.toCharArray();
		char[] buf = new char[szSour0.length()];

		Arrays.fill(buf, (char) 0);
		int j = 0;

		//去掉末尾两个字符中的控制字符
		for (int m = 0; m < arrSour.length - 2; m++) //-2表明去除最后的\r\n...(0D oa)
		{
			buf[m] = arrSour[m];
		}
		// Because buf keeps the input's length, each dropped control character leaves a NUL in its
		// slot at the end.
		for (int i = arrSour.length - 2; i < arrSour.length; i++)
		{
			if ((arrSour[i] < 0 || arrSour[i] > 31) && arrSour[i] != 127)
			{
				buf[arrSour.length - 2 + j++] = arrSour[i];
			}
		}
		String destStr = "";
		char[] buf2 = new char[szSour0.length()];
		Arrays.fill(buf2, (char)0);
		String s1 = String.valueOf(buf);
		destStr = SwapHeadTailHT(s1);	//把字符串的头尾对应字节交换位置
		buf2 = destStr.toCharArray();
		Arrays.fill(buf, (char)0);
		destStr = SwapHeadTailSerial(String.valueOf(buf2));		//把字符串前后半等分，交换上下存放位置
		buf = destStr.toCharArray();
		Arrays.fill(buf2, (char)0);
		destStr = SwapNeighbour(String.valueOf(buf));	//交换相邻字节顺序
		buf2 = destStr.toCharArray();
		Arrays.fill(buf, (char)0);
		destStr = ReverseChars(String.valueOf(buf2));	//逆转整个字符串
		buf = destStr.toCharArray();
		destStr = h2s(String.valueOf(buf));	//hex to string
		Arrays.fill(buf, (char)0);
		buf = destStr.toCharArray();
		//去除末尾24个字符
		Arrays.fill(buf2, (char)0);
		// Keeps all but the last 24 decoded characters. With 24 or fewer, nothing is copied and
		// the method returns an empty string.
		for (int q = 0; q < buf.length - 24; q++)
		{
			buf2[q] = buf[q];
		}

		String s = String.valueOf(buf2);

		//找到\0
		int p = 0;
		// buf2 is longer than the part copied into it, so the remainder is NUL. Cutting at the
		// first NUL trims that padding.
		for (p = 0; p < s.length(); p++)
		{
			if (s.charAt(p) == '\0')
			{
				break;
			}
		}
		destStr = s.substring(0, p);
		return destStr;
	}
}
