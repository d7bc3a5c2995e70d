/*
 * Rebuilds one output file from a header file that lists split pieces, through an AWT window. The
 * user opens the header with FileOpenDialog, which runs HeaderChk to read the signature, fill in
 * the original name and set GirType and flagDecode. The Decode! button then runs HeaderChk again,
 * which leaves the shared rhd stream just past the header. DecodingGir reads entry records from
 * that position and appends each piece's bytes to the output file. infDlgBox reports errors and
 * the finish message.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;

public class GirDecoder extends Frame {
	/**
	 * Size of the shared copy buffer; it also caps a single read.
	 */
	final int	MAX_BUFFERSIZE	= 64000;
	// Menu
	Menu	fiMenu, hpMenu;
	MenuBar	mb;

	// Layout
	Panel	backp, pn1, pn2, pn3, pn4;
	Label	lb1, lb2, lb3, ldmy1, ldmy2;
	TextField		tDecodeFile, tDecodeLocation, tOriginalName;
	Button	bSelectFile, bDecode, bFilelist;

	/**
	 * Header file chosen in the dialog; its directory, kept in hfdir, is where the pieces are
	 * looked up.
	 */
	File	GirFile;
	/**
	 * Read stream on the header file, opened by HeaderChk and consumed by DecodingGir, so the two
	 * must run in that order.
	 */
	RandomAccessFile	rhd;
	String	hfdir;
	int	GirType;	//0-invalid 2-type2 3-type3
	/**
	 * Set only after HeaderChk accepted the chosen file; Decode! does nothing while this is false.
	 */
	boolean	flagDecode = false;
	
	public GirDecoder(){
		super("GochaGiri Information File Decoder for JAVA");
		menubuild();
		framebuild();
	}

	/**
	 * Each entry record holds one usage-code byte, a length-prefixed base name, a length-prefixed
	 * extension, optional code-specific bytes, then four characters. The piece file hfdir/base.ext
	 * is opened and copied to the output. Returns true once rhd reaches end of file, and false on
	 * a short name read, an unknown code or an I/O error.
	 */
	private boolean DecodingGir() {
		byte	buf[] = new byte[MAX_BUFFERSIZE];

		try {
			RandomAccessFile	rf = new RandomAccessFile(tDecodeLocation.getText() + tOriginalName.getText() , "rw");
			// Truncates any existing output so a rerun leaves no stale trailing bytes.
			rf.setLength(0);
			File	hf;
			byte	uCode;	//usedcode
			byte	hNmL[] = new byte[1], fNmL[] = new byte[1];
			int	l , crc;

			do{
				try{
					switch(GirType){
					case 2:
						while(rhd.read(buf,0,1) ==1){
							// uCode
							uCode = buf[0];
							// head filename
							rhd.read(buf,0,1);
							hNmL[0]=buf[0];
							if(rhd.read(buf,0,hNmL[0]) != hNmL[0]){
								rf.close();
								return false;
							}
							String hNm = new String(sjisToeuc(byteTostr(buf,hNmL[0],false)));
							// files filename
							rhd.read(buf,0,1);
							fNmL[0]=buf[0];
							if(rhd.read(buf,0,fNmL[0]) != fNmL[0]){
								rf.close();
								return false;
							}
							String fNm = new String(sjisToeuc(byteTostr(buf,fNmL[0],false)));

							// The path check rejects names that resolve outside the header's
							// directory, for example a base name containing "..".
							hf = new File(hfdir, hNm + "." + fNm);
							if(!isInsideDir(hfdir, hf)){
								new infDlgBox(this,"Error","GirFile is Broken!", tDecodeFile.getText(),"").start();
								rf.close();
								return false;
							}
							RandomAccessFile	hi = new RandomAccessFile(hf,"r");
							switch(uCode){
							case 0:
								//-one-
								while((l = hi.read(buf,0,MAX_BUFFERSIZE)) > -1) {
									rf.write(buf,0,l);
								}
								break;
							case 1:
								//-special 1-
								rhd.read(buf,0,1);
								l=buf[0];
								if(rhd.read(buf,0,l) != l){
									hi.close();
									rf.close();
									return false;
								}else{
									rf.write(buf,0,l);
								}
								// Code 1 has just written l bytes taken from the header; they
								// replace the piece's first l bytes, so the copy resumes at offset
								// l.
								hi.seek(l);
								while((l = hi.read(buf,0,MAX_BUFFERSIZE)) > -1) {
									rf.write(buf,0,l);
								}
								break;
							case 2:
								//-special 2-
								rhd.read(buf,0,1);
								l=buf[0];
								if(rhd.read(buf,0,l) != l){
									hi.close();
									rf.close();
									return false;
								}else{
									// Code 2 gives the start offset as l decimal digits; for
									// example "512" makes the copy start at byte 512 of the piece.
									hi.seek(new Integer(byteTostr(buf,l,false)).longValue());
									while((l = hi.read(buf,0,MAX_BUFFERSIZE)) > -1) {
										rf.write(buf,0,l);
									}
								}
								break;
							default:
								new infDlgBox(this,"Error","GirFile is Broken!", tDecodeFile.getText(),"").start();
								hi.close();
								rf.close();
								return false;
							}
							hi.close();
							// Four characters follow each entry: either a hex CRC of the piece,
							// compared through hexToint with CRCChecker.makecrc, or a NULL marker.
							rhd.read(buf,0,4);
							String chk = new String(byteTostr(buf,4,false));
							if(chk.charAt(0) != 'N' && chk.charAt(1) != 'U' && chk.charAt(2) != 'L' && chk.charAt(3) != 'L'){
								CRCChecker	crc_chk = new CRCChecker();
								if(hexToint(chk) != (crc = crc_chk.makecrc(hf,0,0))){
									new infDlgBox(this,"Error","Deviding File is Broken", hNm + "." + fNm , chk + " -> " + crc).start();
									rf.close();
									return false;
								}
							}
						}
						// Reaching the end of rhd at a record boundary means every entry was
						// copied.
						rf.close();
						rhd.close();
						new infDlgBox(this,"Finish","terminated to make this file ", tOriginalName.getText(),"").start();
						return true;
					}

				}catch(FileNotFoundException e){
					new infDlgBox(this,"Error","File Not Found", tDecodeFile.getText(),"").start();
					return false;
				}catch(IOException e){
					new infDlgBox(this,"Error","I/O Error", tDecodeFile.getText(),"").start();
					return false;
				}finally{
					rf.close();
					rhd.close();
				}
			}while(false);
		}catch(FileNotFoundException e){
			new infDlgBox(this,"Error","File Not Found", tDecodeFile.getText(),"").start();
		}catch(IOException e){
			new infDlgBox(this,"Error","I/O Error", tDecodeFile.getText(),"").start();
		}
		return false;
	}
	
	/**
	 * Resolves both paths canonically, so ".." and symbolic links are folded before the prefix
	 * test. The trailing separator keeps a sibling such as /data/in2 from matching the base
	 * /data/in.
	 */
	private boolean isInsideDir(String dir, File f) throws IOException {
		String base = new File(dir == null ? "" : dir).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * fd.getFile() returns null when the dialog is cancelled; the NullPointerException catch below
	 * treats that as no selection. A rejected file resets the field and leaves decoding disabled.
	 */
	public void FileOpenDialog(){
		FileDialog	fd = new FileDialog(this,"Open Gir File",FileDialog.LOAD);
		fd.show();

		try{
			if(fd.getFile().length() > 0){
				tDecodeFile.setText(fd.getDirectory() + fd.getFile());
				GirFile = new File(fd.getDirectory(), fd.getFile());
				hfdir = fd.getDirectory();
				// Passing true lets HeaderChk fill in tOriginalName from the header.
				GirType = HeaderChk(GirFile, true);
				if(GirType == 0){
					tDecodeFile.setText("Select GirFile");
					flagDecode = false;
				}else
					flagDecode = true;
			}
		} catch (NullPointerException e){	// No File Select
		}
	}
	/**
	 * Reads the 16-byte signature. For type 2 it then reads two length-prefixed names and skips
	 * 351 more bytes. It returns 2 only if every read is full and the joined name stays inside
	 * hfdir. Type 3 returns 3, which the Decode! handler does not decode. Anything else returns 0.
	 * Any earlier rhd is closed first. On a type-2 success, rhd is left at the first entry record.
	 */
	private int HeaderChk(File	f, boolean flag){
		int	rte = 0;
		byte	buf[] = new byte[MAX_BUFFERSIZE];
		byte	hNmL[] = new byte[1], fNmL[] = new byte[1];

		try{
			if(f.exists() && f.canRead() && f.isFile()){
				if(rhd != null)
					rhd.close();
				rhd = new RandomAccessFile(f,"r");
				if(rhd.read(buf,0,16) == 16){
					if(stringChk(buf,"GochaHeaderType2")){
						// head filename
						rhd.read(buf,0,1);
						hNmL[0]=buf[0];
						if(rhd.read(buf,0,hNmL[0]) == hNmL[0]){
							String hNm = new String(sjisToeuc(byteTostr(buf,hNmL[0],false)));
							// files filename
							rhd.read(buf,0,1);
							fNmL[0]=buf[0];
							if(rhd.read(buf,0,fNmL[0]) == fNmL[0]){
								String fNm = new String(sjisToeuc(byteTostr(buf,fNmL[0],false)));
								if(flag)
									tOriginalName.setText(hNm + "." + fNm);
								// skip the remaining header fields
								if(rhd.read(buf,0,351) == 351 && isInsideDir(hfdir, new File(hfdir, hNm + "." + fNm)))
									rte = 2;
							}
						}
					}else if(stringChk(buf,"GochaHeaderType3")){
						rte = 3;
					}
				}
			}
		}catch(FileNotFoundException e){
			new infDlgBox(this,"Error","File Not Found", tDecodeFile.getText(),"").start();
		}catch(IOException e){
			new infDlgBox(this,"Error","I/O Error", tDecodeFile.getText(),"").start();
		}
		return rte;
	}

	/**
	 * For buttons, o is the button label, which is how the three buttons are told apart.
	 */
	public boolean action(Event event,Object o) {

		// menu
		if(event.target instanceof MenuItem) {
			MenuItem	mi = (MenuItem)event.target;
			if("Quit".equals(mi.getLabel())) {
				dispose();
				System.exit(0);
				return true;
			}else if("Open".equals(mi.getLabel())) {
				FileOpenDialog();
			}else if("about..".equals(mi.getLabel())) {
				infDlgBox	infD = new infDlgBox(this,"About", "GochaGiri Information File Decoder for JAVA V0.60", "Copyright(c) 1999 Sample Author.", "http://decoder.example/");
				infD.start();
				return true;
			}
		}else if(event.target instanceof Button) {
			if("Open".equals(o)) {
				FileOpenDialog();
			}else if("Decode!".equals(o)) {
				// HeaderChk is rerun with flag false, so a name the user typed is kept and rhd is
				// reopened at the first entry.
				if(flagDecode && tOriginalName.getText().length() > 0){
					GirType = HeaderChk(GirFile, false);
					if(GirType == 2){
						if(DecodingGir() == false){
							(new File(tDecodeLocation.getText() + tOriginalName.getText())).delete();
							tDecodeFile.setText("Select GirFile");
							flagDecode = false;
						}
					}else{
						tDecodeFile.setText("Select GirFile");
						flagDecode = false;
					}
				}
			}else if("Select".equals(o)){
				// The chooser starts at the typed location, or at the filesystem root when that is
				// empty. If GetDirectory returns null, the String constructor throws and the catch
				// leaves the field unchanged.
				File cur = new File(File.separator);
				if(tDecodeLocation.getText().length() > 0)
					cur = new File(tDecodeLocation.getText());
				FileComDialog fd = new FileComDialog(this);
				try{
					String filename = new String(fd.GetDirectory(cur));
					if(filename.length() > 0)
						tDecodeLocation.setText(filename);
				} catch (NullPointerException e){}
			}
		}
		return false;
	}

	/**
	 * Turns the first l bytes into chars, one per byte. With euc set, it joins each byte pair as
	 * high*256+low, so l counts bytes in both modes. Callers here always pass false.
	 */
	public String byteTostr(byte b[],int l,boolean euc) {
		StringBuffer str = new StringBuffer();
		for(int i=0;i<l;i++){
			if(euc){
				str.append((char)((b[i] * 256) + b[++i]));
			}else{
				str.append((char)(b[i]));
			}
		}
		return(str.toString());
	}

	/**
	 * The grid rows are added in the order directory, file, original name, then a row with two
	 * blank labels before Decode!, which pushes the button to the right.
	 */
	private void framebuild() {
		addNotify();

		setFont(new Font("TimesRoman",Font.PLAIN,12));

		setBackground(Color.lightGray);
		setForeground(Color.black);

		backp = new Panel();
		backp.setLayout(new GridLayout(4,1));

		pn1 = new Panel();
		pn1.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
		lb1 = new Label("GirFile  :");
		tDecodeFile = new TextField("Select GirFile",60);
		tDecodeFile.setEditable(false);
		bSelectFile = new Button("Open");

		pn2 = new Panel();
		pn2.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));
		lb2 = new Label("Directory:");
		tDecodeLocation = new TextField(60);
		bFilelist = new Button("Select");

		pn3 = new Panel();
		pn3.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));
		lb3 = new Label("OriginalName:");
		tOriginalName = new TextField(30);

		pn4 = new Panel();
		pn4.setLayout(new GridLayout(1,3));
		ldmy1 = new Label();
		ldmy2 = new Label();
		bDecode = new Button("Decode!");

		pn2.add(lb2);
		pn2.add(tDecodeLocation);
		pn2.add(bFilelist);
		backp.add(pn2);

		pn1.add(lb1);
		pn1.add(tDecodeFile);
		pn1.add(bSelectFile);
		backp.add(pn1);

		pn3.add(lb3);
		pn3.add(tOriginalName);
		backp.add(pn3);

		pn4.add(ldmy1);
		pn4.add(ldmy2);
		pn4.add(bDecode);
		backp.add(pn4);

		add(backp);

	}

	/**
	 * Closing the window ends the program, the same as Quit.
	 */
	public boolean handleEvent(Event e){
		if(e.id == Event.WINDOW_DESTROY){
			dispose();
			System.exit(0);
			return true;
		}
		return super.handleEvent(e);
	}

	/**
	 * Parses an upper-case hex string from right to left, weighting the i-th character from the
	 * end by 16^i; for example "1A" gives 10 + 1*16 = 26. Any other character, including lower
	 * case, returns -2.
	 */
	private int hexToint(String hexStr){
		int	hexI = 0;
		double	n = 0.0;
        char	c;
        for(int i = hexStr.length()-1; i >= 0; i--){
			c = hexStr.charAt(i);
			if( c >= '0' && c <= '9'){
				hexI += (c - '0') * (int)Math.pow(16, n);
			}else if(c >= 'A' && c <= 'F'){
				hexI += (c - 'A' + 10) * (int)Math.pow(16, n);
			}else{
				return -2;
			}
			n++;
        }
        return hexI;
    }

	public static void main(String args[]){
		GirDecoder	f = new GirDecoder();
		f.start();
	}

	private void menubuild() {
		fiMenu = new Menu("File");
		fiMenu.add(new MenuItem("Open"));
		fiMenu.add(new MenuItem("-"));
		fiMenu.add(new MenuItem("Quit"));
		hpMenu = new Menu("Help");
		hpMenu.add(new MenuItem("about.."));

		mb = new MenuBar();
		mb.add(fiMenu);
		mb.add(hpMenu);

		setMenuBar(mb);
	}

	/**
	 * StringBufferInputStream keeps only the low 8 bits of each char, so the input should hold one
	 * byte per char, as byteTostr produces. On an unsupported encoding or a read error, the input
	 * is returned unchanged.
	 */
	public String sjisToeuc(String asjis){
		InputStreamReader	isr;
		StringBuffer	str = new StringBuffer();
		int	b;
		try{
			isr = new InputStreamReader(new StringBufferInputStream(asjis),"SJIS");
			while((b = isr.read()) != -1) {
				str.append((char)b);
			}
			return(str.toString());
		}catch(UnsupportedEncodingException e){
		}catch(IOException e){
		}
		return asjis;
	}


	/**
	 * main calls this after construction, so the frame is sized to its finished contents before
	 * being shown.
	 */
	public void start(){
		pack();
		setResizable(false);
		show();
	}

	/**
	 * Compares s with the bytes of b from index 0. Chars above 256 consume two bytes
	 * (high*256+low); others consume one. Running past the end of b returns false, and extra bytes
	 * in b are ignored.
	 */
	public boolean stringChk(byte b[],String s){
		int	j = 0;
		try{
			for(int i = 0;i < s.length() ;i++){
				if(s.charAt(i) > 256){
					if((b[j] * 256) + b[++j] != s.charAt(i))
						return false;
				}else{
					if(b[j] != (byte)s.charAt(i))
						return false;
				}
				j++;
			}
		}catch(ArrayIndexOutOfBoundsException e){
			return false;
		}
		return true;
	}

}
