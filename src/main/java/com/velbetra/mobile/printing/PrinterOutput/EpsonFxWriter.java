package com.velbetra.mobile.printing.PrinterOutput;

import com.velbetra.mobile.printing.ReportRendering.CellDrawer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

public class EpsonFxWriter implements IPrinterWriter{

	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	
	@Override
	public void create(OutputStream stream, Object printData) throws IOException {
		stream.write(new byte[] {});
		stream.write(new byte[] {});
		stream.write(new byte[] {});
		stream.write(new byte[] {});
		stream.write(new byte[] {});
		stream.write(new byte[] {});
		CellDrawer.TextPageHandle charData = (CellDrawer.TextPageHandle)printData;
		char[][] page = charData.page;
		char[][] attr = charData.attr;	
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < charData.height; i++){

			for (int j = 0; j < charData.width; j++){
				if (attr[i][j] == '#') sb.append(new char[] {});
				if (attr[i][j] == '$') sb.append(new char[] {});
				if (page[i][j] == (char)0)
					sb.append((char)32);
				else
					sb.append(page[i][j]);
			}
			sb.append("\r\n");
		}
		
		if (!Charset.isSupported("")){			
			convertToCP866(sb, stream);
		}else{
			byte[] buffer = sb.toString().getBytes("");
			stream.write(buffer);
		}
		stream.write(12);		
	}
	
	private void convertToCP866(StringBuilder sb, OutputStream stream) throws IOException{
		initUnicodeToCP866Map();
		int length = sb.length();
		for (int i=0; i < length; i++){
			stream.write(map.get(unicodeEscaped(sb.charAt(i))));
		}
	}
	
	private String unicodeEscaped(char ch) {
		  if (ch < 0x10) {
		    return "" + Integer.toHexString(ch).toUpperCase();
		  }
		  else if (ch < 0x100) {
		    return "" + Integer.toHexString(ch).toUpperCase();
		  }
		  else if (ch < 0x1000) {
		    return "" + Integer.toHexString(ch).toUpperCase();
		  }
		  return "" + Integer.toHexString(ch).toUpperCase();
	}	
	
	private void initUnicodeToCP866Map(){
		
		map.put("", 255);
		map.put("", 254);
		map.put("", 253);
		map.put("", 252);
		map.put("", 251);
		map.put("", 250);
		map.put("", 249);
		map.put("", 248);
		map.put("", 247);
		map.put("", 246);
		map.put("", 245);
		map.put("", 244);
		map.put("", 243);
		map.put("", 242);
		map.put("", 241);
		map.put("", 240);
		map.put("", 239);
		map.put("", 238);
		map.put("", 237);
		map.put("", 236);
		map.put("", 235);
		map.put("", 234);
		map.put("", 233);
		map.put("", 232);
		map.put("", 231);
		map.put("", 230);
		map.put("", 229);
		map.put("", 228);
		map.put("", 227);
		map.put("", 226);
		map.put("", 225);
		map.put("", 224);
		map.put("", 223);
		map.put("", 222);
		map.put("", 221);
		map.put("", 220);
		map.put("", 219);
		map.put("", 218);
		map.put("", 217);
		map.put("", 216);
		map.put("", 215);
		map.put("", 214);
		map.put("", 213);
		map.put("", 212);
		map.put("", 211);
		map.put("", 210);
		map.put("", 209);
		map.put("", 208);
		map.put("", 207);
		map.put("", 206);
		map.put("", 205);
		map.put("", 204);
		map.put("", 203);
		map.put("", 202);
		map.put("", 201);
		map.put("", 200);
		map.put("", 199);
		map.put("", 198);
		map.put("", 197);
		map.put("", 196);
		map.put("", 195);
		map.put("", 194);
		map.put("", 193);
		map.put("", 192);
		map.put("", 191);
		map.put("", 190);
		map.put("", 189);
		map.put("", 188);
		map.put("", 187);
		map.put("", 186);
		map.put("", 185);
		map.put("", 184);
		map.put("", 183);
		map.put("", 182);
		map.put("", 181);
		map.put("", 180);
		map.put("", 179);
		map.put("", 178);
		map.put("", 177);
		map.put("", 176);
		map.put("", 175);
		map.put("", 174);
		map.put("", 173);
		map.put("", 172);
		map.put("", 171);
		map.put("", 170);
		map.put("", 169);
		map.put("", 168);
		map.put("", 167);
		map.put("", 166);
		map.put("", 165);
		map.put("", 164);
		map.put("", 163);
		map.put("", 162);
		map.put("", 161);
		map.put("", 160);
		map.put("", 159);
		map.put("", 158);
		map.put("", 157);
		map.put("", 156);
		map.put("", 155);
		map.put("", 154);
		map.put("", 153);
		map.put("", 152);
		map.put("", 151);
		map.put("", 150);
		map.put("", 149);
		map.put("", 148);
		map.put("", 147);
		map.put("", 146);
		map.put("", 145);
		map.put("", 144);
		map.put("", 143);
		map.put("", 142);
		map.put("", 141);
		map.put("", 140);
		map.put("", 139);
		map.put("", 138);
		map.put("", 137);
		map.put("", 136);
		map.put("", 135);
		map.put("", 134);
		map.put("", 133);
		map.put("", 132);
		map.put("", 131);
		map.put("", 130);
		map.put("", 129);
		map.put("", 128);
		map.put("", 127);
		map.put("", 126);
		map.put("", 125);
		map.put("", 124);
		map.put("", 123);
		map.put("", 122);
		map.put("", 121);
		map.put("", 120);
		map.put("", 119);
		map.put("", 118);
		map.put("", 117);
		map.put("", 116);
		map.put("", 115);
		map.put("", 114);
		map.put("", 113);
		map.put("", 112);
		map.put("", 111);
		map.put("", 110);
		map.put("", 109);
		map.put("", 108);
		map.put("", 107);
		map.put("", 106);
		map.put("", 105);
		map.put("", 104);
		map.put("", 103);
		map.put("", 102);
		map.put("", 101);
		map.put("", 100);
		map.put("", 99);
		map.put("", 98);
		map.put("", 97);
		map.put("", 96);
		map.put("", 95);
		map.put("", 94);
		map.put("", 93);
		map.put("", 92);
		map.put("", 91);
		map.put("", 90);
		map.put("", 89);
		map.put("", 88);
		map.put("", 87);
		map.put("", 86);
		map.put("", 85);
		map.put("", 84);
		map.put("", 83);
		map.put("", 82);
		map.put("", 81);
		map.put("", 80);
		map.put("", 79);
		map.put("", 78);
		map.put("", 77);
		map.put("", 76);
		map.put("", 75);
		map.put("", 74);
		map.put("", 73);
		map.put("", 72);
		map.put("", 71);
		map.put("", 70);
		map.put("", 69);
		map.put("", 68);
		map.put("", 67);
		map.put("", 66);
		map.put("", 65);
		map.put("", 64);
		map.put("", 63);
		map.put("", 62);
		map.put("", 61);
		map.put("", 60);
		map.put("", 59);
		map.put("", 58);
		map.put("", 57);
		map.put("", 56);
		map.put("", 55);
		map.put("", 54);
		map.put("", 53);
		map.put("", 52);
		map.put("", 51);
		map.put("", 50);
		map.put("", 49);
		map.put("", 48);
		map.put("", 47);
		map.put("", 46);
		map.put("", 45);
		map.put("", 44);
		map.put("", 43);
		map.put("", 42);
		map.put("", 41);
		map.put("", 40);
		map.put("", 39);
		map.put("", 38);
		map.put("", 37);
		map.put("", 36);
		map.put("", 35);
		map.put("", 34);
		map.put("", 33);
		map.put("", 32);
		map.put("", 31);
		map.put("", 30);
		map.put("", 29);
		map.put("", 28);
		map.put("", 27);
		map.put("", 26);
		map.put("", 25);
		map.put("", 24);
		map.put("", 23);
		map.put("", 22);
		map.put("", 21);
		map.put("", 20);
		map.put("", 19);
		map.put("", 18);
		map.put("", 17);
		map.put("", 16);
		map.put("", 15);
		map.put("", 14);
		map.put("", 13);
		map.put("", 12);
		map.put("", 11);
		map.put("", 10);
		map.put("", 9);
		map.put("", 8);
		map.put("", 7);
		map.put("", 6);
		map.put("", 5);
		map.put("", 4);
		map.put("", 3);
		map.put("", 2);
		map.put("", 1);
		map.put("", 0);
	}
	
}
