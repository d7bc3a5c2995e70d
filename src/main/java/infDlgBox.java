/*
 * Modal message box with three centred text lines above an OK button, which is centred between two
 * blank labels. The decoder opens one for each error, for the finish notice and for the about
 * text. start packs the box, fixes its size and shows it.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

class infDlgBox extends Dialog{
	Frame	parent;
	Panel	backp;
	Panel	buttonp;
	Label	msg1;
	Label	msg2;
	Label	msg3;
	Label	dmyl1;
	Label	dmyl2;
	Button	buok;

	public infDlgBox(Frame parent,String title, String msgt1, String msgt2, String msgt3){
		super(parent,title,true);

		this.parent = parent;
		setLayout(new FlowLayout());
		backp = new Panel();
		backp.setLayout(new GridLayout(4,1));

		buttonp = new Panel();
		buttonp.setLayout(new GridLayout(1,3));

		msg1 = new Label(msgt1,Label.CENTER);
		msg2 = new Label(msgt2,Label.CENTER);
		msg3 = new Label(msgt3,Label.CENTER);
		dmyl1 = new Label();
		dmyl2 = new Label();
		buok = new Button("OK");

		buttonp.add(dmyl1);
		buttonp.add(buok);
		buttonp.add(dmyl2);

		backp.add(msg1);
		backp.add(msg2);
		backp.add(msg3);

		backp.add(buttonp);
		add(backp);
	}

	/**
	 * Returns true for every event, so none are passed on; only the OK button disposes the dialog.
	 */
	public boolean action(Event event,Object o) {
		if(event.target instanceof Button) {
			if("OK".equals(o)) {
				dispose();
			}
		}
		return true;
	}
	public void start(){
		pack();
		setResizable(false);
		show();
	}

}
