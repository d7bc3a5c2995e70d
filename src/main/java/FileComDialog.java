/*
 * Modal AWT dialog for picking a directory. GetDirectory fills the list with the starting
 * directory's subfolders, then blocks in show() until action disposes the dialog, and returns the
 * path stored in retStr. Clicking a list entry moves currentDir into that folder, or up through
 * "..", and refills the list. OK returns the chosen folder path, ending in the separator. Cancel
 * leaves retStr as it was, which is null unless an earlier OK set it.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.io.File;

class FileComDialog extends Dialog {
	Panel backPanel,dirPanel,filePanel,buttonPanel;
	Label dirLabel,hintLabel,fileLabel;
	List  dirList,fileList;
	Button okButton,cancelButton;
	Frame parent;
	String retStr;
	File currentDir;
	Thread dcount;

	public FileComDialog(Frame parent){
		super(parent,"Directory Select",true);
		this.parent = parent;
		setLayout(new FlowLayout());
		backPanel = new Panel(); backPanel.setLayout(new FlowLayout(FlowLayout.LEFT,2,2));
		dirPanel = new Panel(); dirPanel.setLayout(new BorderLayout());
		dirLabel = new Label("Directory",Label.CENTER);
		dirList = new List(6,false);
		dirPanel.add("North",dirLabel);
		dirPanel.add(dirList);
		buttonPanel = new Panel(); buttonPanel.setLayout(new GridLayout(3,1));
		fileLabel = new Label("Filelist",Label.CENTER);
		okButton = new Button("OK");
		cancelButton = new Button("CANCEL");
		buttonPanel.add(okButton); buttonPanel.add(cancelButton);
		backPanel.add(dirPanel); backPanel.add(buttonPanel);
		add(backPanel);
	}

	public String GetDirectory(File searchFile){
		if(searchFile.isDirectory() || searchFile.isFile()){
			this.resize(300,170);
			setResizable(true);
			currentDir=searchFile;
			setdir(searchFile);
			// The modal show() returns only after dispose() in action, so retStr holds the result
			// here.
			this.show();
			return retStr;
		}
		return null;
	}

	boolean ParentDir(File path){
		try{
			// new String(null) throws, so a path with no parent yields false.
			String ppath = new String(path.getParent());
		}
		catch(NullPointerException e){ return false;}
		return true;
	}
	/**
	 * Adds a trailing File.separator before a name is appended, e.g. /a becomes /a/ (C:\a becomes
	 * C:\a\); / (C:\) is left as is.
	 */
	private String SetDirKey(String lpath){
		if(!(lpath.length()-1==lpath.lastIndexOf(File.separator))) return new String(lpath+File.separator);
		return lpath;
	}

	public boolean action(Event event, Object arg) {
		if(event.target instanceof Button){
			if("OK".equals(arg)){
				if(dirList.getSelectedIndex()>=0){
					// A named entry returns currentDir plus that name, while ".." or no selection
					// returns currentDir itself, e.g. /home with entry docs gives /home/docs/.
					if (!"..".equals(dirList.getSelectedItem()))
						retStr = new String(SetDirKey(SetDirKey(currentDir.getPath())+ dirList.getSelectedItem()));
					else retStr = new String(SetDirKey(currentDir.getPath()));
				}
				else retStr = new String(SetDirKey(currentDir.getPath()));
				dispose();
			}
			else if("CANCEL".equals(arg)) {dispose();}
		}
		else if(event.target instanceof List) {
			if(dirList.getSelectedIndex() >=0){
				File child;
				if (!"..".equals(dirList.getSelectedItem()))
					 child = new File(SetDirKey(currentDir.getPath()) + dirList.getSelectedItem());
				else child = new File(SetDirKey(currentDir.getParent()));
				// The list is cleared before setdir so old entries don't pile up. currentDir must
				// change first because later clicks build their paths from it.
				dirList.clear();currentDir=child;
				setdir(child);
			}
		}
		return true;
	}

	private void setdir(File child){
		if(ParentDir(child)) dirList.addItem("..");
		// list() is null for an unreadable or non-directory path, which leaves only ".." shown.
		if(child.list() == null) return;
		int nl = child.list().length;
		for(int i=0;i<nl;i++){
			// Only subdirectories are listed, and plain files are skipped.
			if(new File(child,child.list()[i]).isDirectory())
				dirList.addItem(child.list()[i]);
		}
	}
}
