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
		stream.write(new byte[] {27, 64});
		stream.write(new byte[] {27, 120, 0});
		stream.write(new byte[] {27, 80});
		stream.write(new byte[] {27, 50});
		stream.write(new byte[] {27, 116, 1});
		stream.write(new byte[] {27, 82, 0});
		CellDrawer.TextPageHandle charData = (CellDrawer.TextPageHandle)printData;
		char[][] page = charData.page;
		char[][] attr = charData.attr;	
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < charData.height; i++){

			for (int j = 0; j < charData.width; j++){
				if (attr[i][j] == '#') sb.append(new char[] {27, 45, 1});
				if (attr[i][j] == '$') sb.append(new char[] {27, 45, 0});
				if (page[i][j] == (char)0)
					sb.append((char)32);
				else
					sb.append(page[i][j]);
			}
			sb.append("\r\n");
		}
		
		if (!Charset.isSupported("Cp866")){			
			convertToCP866(sb, stream);
		}else{
			byte[] buffer = sb.toString().getBytes("Cp866");
			stream.write(buffer);
		}
		stream.write(12);		
	}
	
	private void convertToCP866(StringBuilder sb, OutputStream stream) throws IOException{
		initUnicodeToCP866Map();
		int length = sb.length();
		for (int i=0; i < length; i++){
			Integer code = map.get(unicodeEscaped(sb.charAt(i)));
			// A character missing from the table prints as '?', as getBytes("Cp866") does.
			stream.write(code != null ? code : '?');
		}
	}
	
	private String unicodeEscaped(char ch) {
		  if (ch < 0x10) {
		    return "\\u000" + Integer.toHexString(ch).toUpperCase();
		  }
		  else if (ch < 0x100) {
		    return "\\u00" + Integer.toHexString(ch).toUpperCase();
		  }
		  else if (ch < 0x1000) {
		    return "\\u0" + Integer.toHexString(ch).toUpperCase();
		  }
		  return "\\u" + Integer.toHexString(ch).toUpperCase();
	}	
	
	private void initUnicodeToCP866Map(){
		
		map.put("\\u00A0", 255);
		map.put("\\u25A0", 254);
		map.put("\\u00A4", 253);
		map.put("\\u2116", 252);
		map.put("\\u221A", 251);
		map.put("\\u00B7", 250);
		map.put("\\u2219", 249);
		map.put("\\u00B0", 248);
		map.put("\\u045E", 247);
		map.put("\\u040E", 246);
		map.put("\\u0457", 245);
		map.put("\\u0407", 244);
		map.put("\\u0454", 243);
		map.put("\\u0404", 242);
		map.put("\\u0451", 241);
		map.put("\\u0401", 240);
		map.put("\\u044F", 239);
		map.put("\\u044E", 238);
		map.put("\\u044D", 237);
		map.put("\\u044C", 236);
		map.put("\\u044B", 235);
		map.put("\\u044A", 234);
		map.put("\\u0449", 233);
		map.put("\\u0448", 232);
		map.put("\\u0447", 231);
		map.put("\\u0446", 230);
		map.put("\\u0445", 229);
		map.put("\\u0444", 228);
		map.put("\\u0443", 227);
		map.put("\\u0442", 226);
		map.put("\\u0441", 225);
		map.put("\\u0440", 224);
		map.put("\\u2580", 223);
		map.put("\\u2590", 222);
		map.put("\\u258C", 221);
		map.put("\\u2584", 220);
		map.put("\\u2588", 219);
		map.put("\\u250C", 218);
		map.put("\\u2518", 217);
		map.put("\\u256A", 216);
		map.put("\\u256B", 215);
		map.put("\\u2553", 214);
		map.put("\\u2552", 213);
		map.put("\\u2558", 212);
		map.put("\\u2559", 211);
		map.put("\\u2565", 210);
		map.put("\\u2564", 209);
		map.put("\\u2568", 208);
		map.put("\\u2567", 207);
		map.put("\\u256C", 206);
		map.put("\\u2550", 205);
		map.put("\\u2560", 204);
		map.put("\\u2566", 203);
		map.put("\\u2569", 202);
		map.put("\\u2554", 201);
		map.put("\\u255A", 200);
		map.put("\\u255F", 199);
		map.put("\\u255E", 198);
		map.put("\\u253C", 197);
		map.put("\\u2500", 196);
		map.put("\\u251C", 195);
		map.put("\\u252C", 194);
		map.put("\\u2534", 193);
		map.put("\\u2514", 192);
		map.put("\\u2510", 191);
		map.put("\\u255B", 190);
		map.put("\\u255C", 189);
		map.put("\\u255D", 188);
		map.put("\\u2557", 187);
		map.put("\\u2551", 186);
		map.put("\\u2563", 185);
		map.put("\\u2555", 184);
		map.put("\\u2556", 183);
		map.put("\\u2562", 182);
		map.put("\\u2561", 181);
		map.put("\\u2524", 180);
		map.put("\\u2502", 179);
		map.put("\\u2593", 178);
		map.put("\\u2592", 177);
		map.put("\\u2591", 176);
		map.put("\\u043F", 175);
		map.put("\\u043E", 174);
		map.put("\\u043D", 173);
		map.put("\\u043C", 172);
		map.put("\\u043B", 171);
		map.put("\\u043A", 170);
		map.put("\\u0439", 169);
		map.put("\\u0438", 168);
		map.put("\\u0437", 167);
		map.put("\\u0436", 166);
		map.put("\\u0435", 165);
		map.put("\\u0434", 164);
		map.put("\\u0433", 163);
		map.put("\\u0432", 162);
		map.put("\\u0431", 161);
		map.put("\\u0430", 160);
		map.put("\\u042F", 159);
		map.put("\\u042E", 158);
		map.put("\\u042D", 157);
		map.put("\\u042C", 156);
		map.put("\\u042B", 155);
		map.put("\\u042A", 154);
		map.put("\\u0429", 153);
		map.put("\\u0428", 152);
		map.put("\\u0427", 151);
		map.put("\\u0426", 150);
		map.put("\\u0425", 149);
		map.put("\\u0424", 148);
		map.put("\\u0423", 147);
		map.put("\\u0422", 146);
		map.put("\\u0421", 145);
		map.put("\\u0420", 144);
		map.put("\\u041F", 143);
		map.put("\\u041E", 142);
		map.put("\\u041D", 141);
		map.put("\\u041C", 140);
		map.put("\\u041B", 139);
		map.put("\\u041A", 138);
		map.put("\\u0419", 137);
		map.put("\\u0418", 136);
		map.put("\\u0417", 135);
		map.put("\\u0416", 134);
		map.put("\\u0415", 133);
		map.put("\\u0414", 132);
		map.put("\\u0413", 131);
		map.put("\\u0412", 130);
		map.put("\\u0411", 129);
		map.put("\\u0410", 128);
		map.put("\\u007F", 127);
		map.put("\\u007E", 126);
		map.put("\\u007D", 125);
		map.put("\\u007C", 124);
		map.put("\\u007B", 123);
		map.put("\\u007A", 122);
		map.put("\\u0079", 121);
		map.put("\\u0078", 120);
		map.put("\\u0077", 119);
		map.put("\\u0076", 118);
		map.put("\\u0075", 117);
		map.put("\\u0074", 116);
		map.put("\\u0073", 115);
		map.put("\\u0072", 114);
		map.put("\\u0071", 113);
		map.put("\\u0070", 112);
		map.put("\\u006F", 111);
		map.put("\\u006E", 110);
		map.put("\\u006D", 109);
		map.put("\\u006C", 108);
		map.put("\\u006B", 107);
		map.put("\\u006A", 106);
		map.put("\\u0069", 105);
		map.put("\\u0068", 104);
		map.put("\\u0067", 103);
		map.put("\\u0066", 102);
		map.put("\\u0065", 101);
		map.put("\\u0064", 100);
		map.put("\\u0063", 99);
		map.put("\\u0062", 98);
		map.put("\\u0061", 97);
		map.put("\\u0060", 96);
		map.put("\\u005F", 95);
		map.put("\\u005E", 94);
		map.put("\\u005D", 93);
		map.put("\\u005C", 92);
		map.put("\\u005B", 91);
		map.put("\\u005A", 90);
		map.put("\\u0059", 89);
		map.put("\\u0058", 88);
		map.put("\\u0057", 87);
		map.put("\\u0056", 86);
		map.put("\\u0055", 85);
		map.put("\\u0054", 84);
		map.put("\\u0053", 83);
		map.put("\\u0052", 82);
		map.put("\\u0051", 81);
		map.put("\\u0050", 80);
		map.put("\\u004F", 79);
		map.put("\\u004E", 78);
		map.put("\\u004D", 77);
		map.put("\\u004C", 76);
		map.put("\\u004B", 75);
		map.put("\\u004A", 74);
		map.put("\\u0049", 73);
		map.put("\\u0048", 72);
		map.put("\\u0047", 71);
		map.put("\\u0046", 70);
		map.put("\\u0045", 69);
		map.put("\\u0044", 68);
		map.put("\\u0043", 67);
		map.put("\\u0042", 66);
		map.put("\\u0041", 65);
		map.put("\\u0040", 64);
		map.put("\\u003F", 63);
		map.put("\\u003E", 62);
		map.put("\\u003D", 61);
		map.put("\\u003C", 60);
		map.put("\\u003B", 59);
		map.put("\\u003A", 58);
		map.put("\\u0039", 57);
		map.put("\\u0038", 56);
		map.put("\\u0037", 55);
		map.put("\\u0036", 54);
		map.put("\\u0035", 53);
		map.put("\\u0034", 52);
		map.put("\\u0033", 51);
		map.put("\\u0032", 50);
		map.put("\\u0031", 49);
		map.put("\\u0030", 48);
		map.put("\\u002F", 47);
		map.put("\\u002E", 46);
		map.put("\\u002D", 45);
		map.put("\\u002C", 44);
		map.put("\\u002B", 43);
		map.put("\\u002A", 42);
		map.put("\\u0029", 41);
		map.put("\\u0028", 40);
		map.put("\\u0027", 39);
		map.put("\\u0026", 38);
		map.put("\\u0025", 37);
		map.put("\\u0024", 36);
		map.put("\\u0023", 35);
		map.put("\\u0022", 34);
		map.put("\\u0021", 33);
		map.put("\\u0020", 32);
		map.put("\\u001F", 31);
		map.put("\\u001E", 30);
		map.put("\\u001D", 29);
		map.put("\\u001C", 28);
		map.put("\\u001B", 27);
		map.put("\\u001A", 26);
		map.put("\\u0019", 25);
		map.put("\\u0018", 24);
		map.put("\\u0017", 23);
		map.put("\\u0016", 22);
		map.put("\\u0015", 21);
		map.put("\\u0014", 20);
		map.put("\\u0013", 19);
		map.put("\\u0012", 18);
		map.put("\\u0011", 17);
		map.put("\\u0010", 16);
		map.put("\\u000F", 15);
		map.put("\\u000E", 14);
		map.put("\\u000D", 13);
		map.put("\\u000C", 12);
		map.put("\\u000B", 11);
		map.put("\\u000A", 10);
		map.put("\\u0009", 9);
		map.put("\\u0008", 8);
		map.put("\\u0007", 7);
		map.put("\\u0006", 6);
		map.put("\\u0005", 5);
		map.put("\\u0004", 4);
		map.put("\\u0003", 3);
		map.put("\\u0002", 2);
		map.put("\\u0001", 1);
		map.put("\\u0000", 0);
	}
	
}
