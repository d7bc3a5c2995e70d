/*
 * Computes a 16-bit CRC over part of a file. makecrc checks the file and the range, then opens the
 * file into the shared checkFile field. It builds a 256-entry lookup table, and CalcFileCRC
 * streams the file through that table and closes it. The result is a value from 0 to 65535, or -1
 * on any failure.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class CRCChecker {
	// テーブル計算用定数
	final char CRCPOLY = 0x8408;

	final int MAX_BUFFERSIZE = 64000;
	/**
	 * Each full buffer holds back its last 5000 bytes, so the tail exclusion, which makecrc caps
	 * at 5000, can be cut from the final short read.
	 */
	final int CHK_ONETIMESIZE = MAX_BUFFERSIZE-5000;

	byte fileBuffer[] = new byte[MAX_BUFFERSIZE];
	RandomAccessFile checkFile;
	
	// すでにオープンしているファイルのCRCを計算
	private int CalcFileCRC(char crctable[], int nEcodePoint){
		char crchash = 0xFFFF;
		int readsize;
		int i;
	
		try {
			while((readsize = checkFile.read(fileBuffer,0,MAX_BUFFERSIZE)) > -1){
				if (readsize == MAX_BUFFERSIZE){
					for(i = 0; i<CHK_ONETIMESIZE; i++)crchash = (char)( crctable[ (bytetochar(fileBuffer[i]) ^ crchash) & 0x00ff] ^ (crchash >> 8) );
					// After a full read the pointer is 64000 past the read start, so stepping back
					// 5000 makes the next read begin at the first unprocessed byte, e.g. a start
					// of 0 gives a next read at 59000.
					checkFile.seek(checkFile.getFilePointer()-5000);
				}
				else{
					// On the final partial read, nEcodePoint trailing bytes are dropped, and a
					// negative count processes nothing.
					readsize = readsize - nEcodePoint;
					for(i = 0; i<readsize; i++)crchash = (char)( crctable[ (bytetochar(fileBuffer[i]) ^ crchash) & 0x00ff] ^ (crchash >> 8) );
				}
			}
			checkFile.close();
			return crchash;
		}catch(IOException e){ return -1; }
	}
	
	public String Copyright(){
		return new String("Copyright(c) 1999 Sample Author");
	}

	public double GetVersion(){
		return 1.0;
	}

	private void MakeCRCTable(char CRCTable[]){
		char Hash;
		int  nCount;

		for(char p = 0; p<256; p++) {
			Hash = p;
			// Eight shifts for each entry, XORing in the polynomial whenever a 1 bit falls off the
			// low end.
			for(nCount=0; nCount<8; nCount++) {
				if((Hash & 1)==1){
					Hash >>= 1;
					Hash ^= CRCPOLY;
				}
				else Hash >>= 1;
			}
			CRCTable[p] = Hash;
		}
	}

	public String Usage(){
		return new String("makecrc( Filename , CrcStartPointer , EndPointer )");
	}

	private char bytetochar(byte c){
		// Maps a signed byte to 0..255 so it can index the table, e.g. -128 becomes 128.
		if (c >= 0) return (char)c; 
		return (char)(256+c);
	}

	// 外部用のチェックルーチン
	public int makecrc(File filebuf , long nOffsetPoint , int nEcodePoint){
		char kougouCRCTable[] = new char[256];
		
		try{
			// ファイルだったらとりあえず開いてみる
			if (filebuf.isDirectory() || !filebuf.isFile()) return -1;
			checkFile = new RandomAccessFile(filebuf,"r");

			// 開始位置と末尾の除外サイズを設定
			if (nOffsetPoint > 0 || nOffsetPoint < filebuf.length()) checkFile.seek(nOffsetPoint);
			// A tail outside 0..5000, or one that reaches the file end from the offset, is
			// ignored, and the whole rest of the file is checked.
			if (nEcodePoint < 0 || nEcodePoint > 5000 || nOffsetPoint + nEcodePoint >= filebuf.length()) nEcodePoint = 0;

			// テーブル計算
			MakeCRCTable(kougouCRCTable);
			
			// ファイルのCRC計算
			return CalcFileCRC(kougouCRCTable,nEcodePoint);

		}catch(FileNotFoundException e){}catch(IOException e){}
		return -1;
	}
}
