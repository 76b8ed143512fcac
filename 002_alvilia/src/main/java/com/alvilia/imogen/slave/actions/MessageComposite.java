/*
 * SWT panel for writing a message to remote slaves or replying to one: a read-only pane shows the
 * received body, an editable pane takes the new text, and a button sends it over JMX. The
 * constructor picks the mode from whether a Message2 is given, and typing enables the button
 * through modifyText. Pressing the button calls widgetSelected, which builds a Message2 from the
 * user name, the local address and the input text. It sends that through sendMessage and then
 * disposes the shell in a finally block.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.slave.Message2;
import com.alvilia.imogen.slave.SlaveMBean;
import com.alvilia.imogen.slave.management.JmxClient;
import com.alvilia.imogen.slave.view.ShellBoundsListener;
import com.alvilia.imogen.system.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class MessageComposite extends Composite implements ModifyListener, SelectionListener {
	private static final org.apache.log4j.h log = org.apache.log4j.h.a(MessageComposite.class);

	private Composite buttonPanel = null;
	private Composite headerPanel = null;
	private Label titleLabel = null;
	private Label fromLabel = null;
	private Text bodyText = null;
	private SashForm splitter = null;
	private Text inputText = null;
	private Button sendButton = null;
	/**
	 * Chooses the branch in widgetSelected; it is set only in the constructor and also appears in
	 * the debug log line.
	 */
	private MessageKind mode = MessageKind.SEND; // @jve:decl-index=0:
	private Label sourceLabel = null;
	
	public MessageComposite(Message2 m, Composite parent, int style) {
		// The composite's style is fixed to these bits; the style argument is not used here.
		super(parent, SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		// initialize must run first because it creates every widget the lines below touch.
		initialize();

		inputText.setFocus();

		titleLabel.setText(new Date().toString());
		if (m == null) {
			//create slave message
			mode = MessageKind.SEND;
			// A new message has no sender, so both the caption and the sender label are hidden.
			sourceLabel.setVisible(false);
			fromLabel.setVisible(false);
		} else {
			//reply slave message
			mode = MessageKind.REPLY;
			sourceLabel.setText(m.getFrom() + "@" + m.getAddress().getHostAddress());
			bodyText.setText(m.getBody());
			//and embed the message for posterity
			sendButton.setText(" Reply ");
			sendButton.setData(m);
		}
	}

	/** This method initializes this */
	private void initialize() {
		GridData gridData13 = new GridData();
		gridData13.horizontalAlignment = GridData.FILL;
		gridData13.grabExcessHorizontalSpace = true;
		gridData13.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.verticalAlignment = GridData.CENTER;
		GridData gridData12 = new GridData();
		gridData12.horizontalAlignment = GridData.FILL;
		gridData12.grabExcessHorizontalSpace = true;
		gridData12.verticalAlignment = GridData.CENTER;
		headerPanel = new Composite(this, SWT.NONE);
		headerPanel.setLayoutData(gridData12);
		headerPanel.setLayout(gridLayout1);
		titleLabel = new Label(headerPanel, SWT.NONE);
		titleLabel.setText("Label");
		// gridData spans both columns, so the date title takes a full row above the caption and
		// sender pair.
		titleLabel.setLayoutData(gridData);
		fromLabel = new Label(headerPanel, SWT.NONE);
		fromLabel.setText("Message from:");
		sourceLabel = new Label(headerPanel, SWT.NONE);
		sourceLabel.setText("");
		// gridData13 lets the sender label stretch to fill the second column.
		sourceLabel.setLayoutData(gridData13);
		GridData gridData11 = new GridData();
		gridData11.horizontalAlignment = GridData.FILL;
		gridData11.grabExcessHorizontalSpace = true;
		gridData11.grabExcessVerticalSpace = true;
		gridData11.verticalAlignment = GridData.FILL;
		// The sash splits the vertical space between the received body on top and the input text
		// below.
		splitter = new SashForm(this, SWT.VERTICAL);
		splitter.setOrientation(SWT.VERTICAL);
		splitter.setLayoutData(gridData11);
		bodyText = new Text(splitter, SWT.READ_ONLY | SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		bodyText.setEditable(false);
		inputText = new Text(splitter, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		// Every edit calls modifyText, which keeps the send button in step with whether any text
		// is entered.
		inputText.addModifyListener(this);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.verticalAlignment = GridData.CENTER;
		gridData1.horizontalIndent = 0;
		gridData1.grabExcessVerticalSpace = false;
		gridData1.horizontalAlignment = GridData.END;
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.verticalAlignment = GridData.CENTER;
		buttonPanel = new Composite(this, SWT.NONE);
		buttonPanel.setLayoutData(gridData2);
		buttonPanel.setLayout(gridLayout);
		sendButton = new Button(buttonPanel, SWT.FLAT);
		sendButton.setText(" Send ");
		sendButton.setLayoutData(gridData1);
		// Starts disabled because the input is empty; modifyText enables it once text exists.
		sendButton.setEnabled(false);
		sendButton.addSelectionListener(this);
		{
			setSize(new Point(300, 200));
			setLayout(new GridLayout());
		}
		// Icon, title and packed size are applied to the enclosing shell; the bounds set below
		// then override the packed size.
		getShell().setImage(Images.getMessageIcon());
		getShell().setText("Imogen: Message");
		getShell().pack();

		// ShellBoundsListener supplies the starting bounds and is attached to the parent for move,
		// resize and dispose events.
		ShellBoundsListener boundsListener = new ShellBoundsListener(this);
		getShell().setBounds(boundsListener.getBounds());
		getParent().addControlListener(boundsListener);
		getParent().addDisposeListener(boundsListener);
	}

	/** @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent) */
	public final void modifyText(ModifyEvent e) {
		// Enabled for any non-empty input, so text of only spaces still counts.
		sendButton.setEnabled(inputText.getText().length() > 0);
	}

	/** Send a {@link Message2} to the remote slave */
	private final void sendMessage(final Message2 message, InetAddress address) {
		// Opens a JmxClient to the address, builds a proxy for the SlaveMBean registered as Imogen
		// Slave:id=slave, and calls receive with the message. IO and JMX failures each get an
		// error dialog with their own title and are logged, and the finally block disconnects the
		// client whatever the outcome.
		JmxClient client = null;
		try {
			client = new JmxClient(address);
			ObjectName name = new ObjectName("Imogen Slave:id=slave");
			SlaveMBean slave = (SlaveMBean) MBeanServerInvocationHandler.newProxyInstance(client.getConnection(), name,
					SlaveMBean.class, false);
			slave.receive(message);
			if (log.h()) log.b(mode + " " + message);
			client.disconnect();
		} catch (IOException ioe) {
			org.a.c.b.d error = new org.a.c.b.d(4, getClass().getSimpleName(), 0, "Cannot send message", ioe);
			org.a.a.c.e.a(getShell(), ioe.getClass().getSimpleName(), "Transmission failure", error);
			log.c(ioe);
		} catch (JMException me) {
			org.a.c.b.d error = new org.a.c.b.d(4, getClass().getSimpleName(), 0, "Cannot satisfy request", me);
			org.a.a.c.e.a(getShell(), me.getClass().getSimpleName(), "Remote Managment failure", error);
			log.c(me);
		} finally {
			if (client != null) client.disconnect();
		}
		if (log.h()) log.b(mode + " " + message);
	}

	/** @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent) */
	public final void widgetDefaultSelected(SelectionEvent e) { /* Ignore */}

	/** @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
	public final void widgetSelected(SelectionEvent e) {
		// The finally block disposes the shell even when sending throws, so the window closes
		// after every press, successful or not.
		try {
			Iterator partyAnimal;
			String from;
			switch (mode) {
				case SEND:
					for (partyAnimal = ((List) null).iterator(); partyAnimal.hasNext();) {
						HostInfo host = (HostInfo) partyAnimal.next();
						from = System.getProperty("user.name");
						sendMessage(new Message2(from, NetworkUtils.getLocalAddress(), inputText.getText()), host
								.getAddress());
					}
					break;
				case REPLY:
					from = System.getProperty("user.name");
					Message2 o = new Message2(from, NetworkUtils.getLocalAddress(), inputText.getText());
					// The reply goes to the address carried by the Message2 that the constructor
					// stored in the button's data.
					sendMessage(o, ((Message2) sendButton.getData()).getAddress());
					break;
			}
		} finally {
			getShell().dispose();
		}
	}
}
