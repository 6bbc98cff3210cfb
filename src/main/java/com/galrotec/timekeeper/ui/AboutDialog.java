package com.galrotec.timekeeper.ui;

import com.brunchboy.util.swing.relativelayout.AttributeConstraint;
import com.brunchboy.util.swing.relativelayout.AttributeType;
import com.brunchboy.util.swing.relativelayout.RelativeLayout;
import com.galrotec.timekeeper.Timekeeper;
import com.galrotec.timekeeper.TimekeeperResource;
import com.galrotec.util.FileUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutDialog extends JDialog {
	
	private JButton okButton;
	private JButton licenseButton;
	private JButton membersButton;
	private JTextArea about;
	private Font curFont						= new Font("Microsoft Sans Serif", Font.PLAIN, 12);
	
	private JLabel tkIcon;
	
	private String copyright;
	private TimekeeperResource tkRes;
	
	public AboutDialog(String applicationName, String logoFile, Frame owner) {
		// Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
		super(owner, true);
		
		RelativeLayout ourLayout = new RelativeLayout();
		// RelativeLayout places components by name: every constraint below refers to the string
		// later passed to getContentPane().add, and "_container" stands for the content pane
		// itself, so renaming one side without the other loses the placement.
		getContentPane().setLayout(ourLayout);
		setSize(new Dimension(480, 360));	
		setFont(curFont);
		setLocationRelativeTo(owner);
		setResizable(false);
		setTitle("About "+applicationName);
		
		// Set text
		tkRes = Timekeeper.tkResource;
		String doubleBack = "\\";
		Calendar calendar = Calendar.getInstance();
		// Fills the resource template: %1 becomes 4.5 formatted by Timekeeper.decimalFormat, %2
		// becomes "1999 - " followed by the current calendar year, and every backslash becomes a
		// line break, so the resource can hold multi-line text on a single line.
		copyright = tkRes.getString("TK_EntryAbout").replaceAll("%1", Timekeeper.decimalFormat.format(4.5)).
			replaceAll("%2", "1999 - "+(new Integer(calendar.get(Calendar.YEAR)).toString())).
			replace(doubleBack.charAt(0), '\n');
		
		// Icon image
		ourLayout.addConstraint("tkIcon", AttributeType.TOP, new AttributeConstraint("_container", AttributeType.TOP, 1));
		ourLayout.addConstraint("tkIcon", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 5));

	    // 'OK' button
		ourLayout.addConstraint("okButton", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM, -10));
	    // Pinning the top 25 above its own bottom and the left 75 left of its own right fixes the
	    // OK button at 75 by 25 pixels in the lower-right corner.
	    ourLayout.addConstraint("okButton", AttributeType.TOP, new AttributeConstraint("okButton", AttributeType.BOTTOM, -25));
	    ourLayout.addConstraint("okButton", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));
	    ourLayout.addConstraint("okButton", AttributeType.LEFT, new AttributeConstraint("okButton", AttributeType.RIGHT, -75));

	    // Copyright/version info
	    ourLayout.addConstraint("about", AttributeType.TOP, new AttributeConstraint("tkIcon", AttributeType.BOTTOM, 10));
	    // The text area stretches to fill everything between the logo and the OK button, 10 pixels
	    // in from each side.
	    ourLayout.addConstraint("about", AttributeType.BOTTOM, new AttributeConstraint("okButton", AttributeType.TOP, -10));
		ourLayout.addConstraint("about", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10));
		ourLayout.addConstraint("about", AttributeType.RIGHT, new AttributeConstraint("_container", AttributeType.RIGHT, -10));
		
		// Read License
	    ourLayout.addConstraint("license", AttributeType.LEFT, new AttributeConstraint("_container", AttributeType.LEFT, 10));
	    ourLayout.addConstraint("license", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM, -10));
	    ourLayout.addConstraint("license", AttributeType.TOP, new AttributeConstraint("license", AttributeType.BOTTOM, -25));
		
		// Members
	    ourLayout.addConstraint("members", AttributeType.LEFT, new AttributeConstraint("license", AttributeType.RIGHT, 1));
	    ourLayout.addConstraint("members", AttributeType.BOTTOM, new AttributeConstraint("_container", AttributeType.BOTTOM, -10));
	    ourLayout.addConstraint("members", AttributeType.TOP, new AttributeConstraint("members", AttributeType.BOTTOM, -25));

	    // Instantiate the components
	    okButton = new JButton(tkRes.getString("OK"));
	    okButton.setMnemonic(KeyEvent.VK_O);
	    
	    licenseButton = new JButton(tkRes.getString("Read Licenses"));
	    licenseButton.setMnemonic(KeyEvent.VK_L);
	    
	    membersButton = new JButton(tkRes.getString("Member states"));
	    membersButton.setMnemonic(KeyEvent.VK_M);
	    
	    // Scrollable text area for the about text
		about = new JTextArea();
		JScrollPane aboutScrollPanel = new JScrollPane(about, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		aboutScrollPanel.setAutoscrolls(true);
		about.setLineWrap(true);
		about.setWrapStyleWord(true);
		about.setText(copyright);
		// A null font and background make the text area take both from its parent, so the text
		// sits on the dialog's own background.
		about.setFont(null);
		about.setBackground(null);
		aboutScrollPanel.setVisible(true);
		
		// Image
		tkIcon = new JLabel(FileUtils.createImageIcon(logoFile, "timekeeper"));
		getContentPane().add(tkIcon, "tkIcon");
		tkIcon.setVisible(true);
		
		// Add the okButton to our dialog
	    getContentPane().add(okButton, "okButton");
	    
	    // Add the copyright notice to our dialog
	    getContentPane().add(aboutScrollPanel, "about");
	    
	    getContentPane().add(licenseButton, "license");
	    getContentPane().add(membersButton, "members");
		
		// Add an event handlers for the buttons 
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Hiding ends the modal wait in showDialog, and dispose then releases the window.
				AboutDialog.this.setVisible(false);
				AboutDialog.this.dispose();
			}
		});
		
		// Add an event handler for the membersButton
		membersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				AboutDialog.this.loadTextIntoAboutBox("text/member_states.txt");
			}
		});
		
		// Add an event handler for the licenseButton
		licenseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				AboutDialog.this.loadTextIntoAboutBox("text/LICENSE.txt");
			}
		});
	}
	
	// This will set the contents of the about extension box to contents ofTXT file
	private void loadTextIntoAboutBox(String file) {
		BufferedReader	theFile;
		// Cleared first so each load, even a failed one, replaces whatever was shown before.
		about.setText("");
		char[]			characters		= new char[1];
		int				charsRead		= 0;
		int				textSize		= 150;
		
		try {
			
			// Open the file here
			theFile					= new FileUtils().createBufferedReader(file);
			StringBuffer fileText	= new StringBuffer();
			
			// Loop through the file segmets loading each segment
			while (charsRead >= 0) {
				characters	= new char[textSize];		// make a new character array
				charsRead	= theFile.read(characters, 0, textSize);		// read in the file
				
				// Convert the character array to exact size
				if ((charsRead != -1) && (charsRead != textSize)) {
					// The short last chunk is trimmed to charsRead, since the rest of the fresh
					// array holds only zero chars that would otherwise be appended.
					characters = new String(characters).substring(0, charsRead).toCharArray();
				}
				
				// Send characters to the JTextArea
				if (charsRead > 0) {
					about.append(new String(characters));
				}
			}
			
			// set the scroll to the top of the page
			about.setCaretPosition(0);
		} catch (Exception e) {
			// On any failure the error is shown in the text area itself, after whatever text was
			// already appended.
			about.append("Could not load file \"" + file + "\" \n");
			about.append(e.toString());
			e.printStackTrace();
		}
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		// Components are painted first and the band is drawn over them, covering the top 85
		// pixels; the icon repaint below brings the logo back on top.
		Graphics2D g2d = (Graphics2D) g;
	    Color c = g2d.getColor();
	    g2d.setColor(Color.WHITE);
	     // White header band behind the logo
		g2d.fillRect(0, 0, getWidth(), 85);
		g2d.setColor(Color.LIGHT_GRAY);
		// A light gray rule just below the band marks its lower edge.
		g2d.drawLine(0, 86, getWidth(), 86);
		tkIcon.repaint();
		// Restores the original color so the Graphics is handed back as it came.
		g2d.setColor(c);
	}
	
	public static void showDialog(String applicationName, String logoFile, Frame owner) {
		AboutDialog aboutBox = new AboutDialog(applicationName, logoFile, owner);
		aboutBox.setVisible(true);
	}
}
