package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.slave.SlaveMBean;
import com.alvilia.imogen.slave.SlaveMessage;
import com.alvilia.imogen.slave.hosts.ShellBoundsSaver;
import com.alvilia.imogen.slave.management.JmxClient;
import com.alvilia.imogen.ui.Images;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import org.eclipse.core.runtime.IStatus;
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

/**
 * Contains components to send or receive messages
 */
public final class MessageComposite extends Composite implements ModifyListener, SelectionListener {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(MessageComposite.class);

	private Composite buttonPanel = null;

	private Composite headerPanel = null;

	private Label titleLabel = null; 

	private Label fromLabel = null;

	private Text bodyText = null;

	private SashForm splitter = null;

	private Text inputText = null;

	private Button sendButton = null;

	/**
	 * SEND when no message was supplied, REPLY when one was; picks which branch the button runs.
	 */
	private MessageKind mode = MessageKind.SEND;

	private Label senderLabel = null;

	/**
	 * Supply a message for replies or null for not
	 */
	public MessageComposite(final SlaveMessage msg, final Composite parent, final int style) {
		super(parent, SWT.BORDER | SWT.CLOSE | SWT.TITLE);

		// Header
		GridData gridData14 = new GridData();
		gridData14.horizontalAlignment = GridData.FILL;
		gridData14.grabExcessHorizontalSpace = true;
		gridData14.verticalAlignment = GridData.CENTER;
		GridLayout headerLayout = new GridLayout();
		headerLayout.numColumns = 2;
		GridData gridData31 = new GridData();
		gridData31.horizontalAlignment = GridData.FILL;
		gridData31.grabExcessHorizontalSpace = true;
		// The title spans both header columns, so "Message from:" and the sender share the row
		// below it.
		gridData31.horizontalSpan = 2;
		gridData31.verticalAlignment = GridData.CENTER;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		headerPanel = new Composite(this, SWT.NONE);
		headerPanel.setLayoutData(gridData);
		headerPanel.setLayout(headerLayout);
		titleLabel = new Label(headerPanel, SWT.NONE);
		titleLabel.setText("Label");
		titleLabel.setLayoutData(gridData31);
		fromLabel = new Label(headerPanel, SWT.NONE);
		fromLabel.setText("Message from:");
		senderLabel = new Label(headerPanel, SWT.NONE);
		senderLabel.setText("");
		senderLabel.setLayoutData(gridData14);
		
		// Sash Form
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.grabExcessVerticalSpace = true;
		gridData2.verticalAlignment = GridData.FILL;
		splitter = new SashForm(this, SWT.VERTICAL);
		splitter.setOrientation(SWT.VERTICAL);
		splitter.setLayoutData(gridData2);
		// The upper pane shows the received body and stays read-only; the lower pane takes the
		// text to send.
		bodyText = new Text(splitter, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		bodyText.setEditable(false);
		inputText = new Text(splitter, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		inputText.addModifyListener(this);

		// Button strip at the bottom
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.verticalSpacing = 5;
		gridLayout1.horizontalSpacing = 5;
		GridData sendButtonData = new GridData();
		sendButtonData.grabExcessHorizontalSpace = true;
		sendButtonData.verticalAlignment = GridData.CENTER;
		sendButtonData.horizontalIndent = 0;
		sendButtonData.grabExcessVerticalSpace = false;
		sendButtonData.horizontalAlignment = GridData.END;
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.verticalAlignment = GridData.CENTER;
		buttonPanel = new Composite(this, SWT.NONE);
		buttonPanel.setLayoutData(gridData1);
		buttonPanel.setLayout(gridLayout1);
		
		sendButton = new Button(buttonPanel, SWT.FLAT);
		sendButton.setText(" Send ");
		sendButton.setLayoutData(sendButtonData);
		// Disabled until the input has text; modifyText keeps it in step.
		sendButton.setEnabled(false);
		sendButton.addSelectionListener(this);

		// The layout of the composite
		this.setSize(new Point(300, 200));
		this.setLayout(new GridLayout());

		// Set up the Shell's parameters
		getShell().setImage(Images.getImogenIcon16());
		getShell().setText("Imogen: Message");
		// pack sizes the shell first, then the saved bounds replace that size.
		getShell().pack();
		ShellBoundsSaver boundsSaver = new ShellBoundsSaver(this);
		getShell().setBounds(boundsSaver.getBounds());

		// Listeners on the shell
		parent.addControlListener(boundsSaver);
		parent.addDisposeListener(boundsSaver);

		// Focus
		inputText.setFocus();
		// Set mode and destination, also set header
		titleLabel.setText(new Date().toString());
		// Without a message the sender labels are hidden and the constructor stops here. The body,
		// button text and button data are then left as set above.
		if (msg == null) {
			mode = MessageKind.SEND;
			senderLabel.setVisible(false);
			fromLabel.setVisible(false);
			return;
		} else {
			mode = MessageKind.REPLY;
		}
		senderLabel.setText(msg.getFrom() + "@" + msg.getAddress().getHostAddress());
		bodyText.setText(msg.getBody());
		sendButton.setText(" Reply ");
		// The original message is kept on the button.
		sendButton.setData(msg);
	}

	public final void modifyText(final ModifyEvent e) {
		// Any non-empty input enables sending, even whitespace only.
		if (inputText.getText().length() > 0) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
	}

	/**
	 * Send this message to the target
	 */
	private final void sendMessage(final SlaveMessage msg, final InetAddress target) {
		// Opens one JMX connection per message. Failures are reported and logged here, never
		// thrown to the caller.
		JmxClient client = null;

		try {
			client = new JmxClient(target);
			ObjectName name = new ObjectName("Imogen Slave:id=slave");
			// A typed proxy over the connection; false means the proxy does not also implement the
			// notification broadcaster interface.
			SlaveMBean proxy = MBeanServerInvocationHandler.newProxyInstance(client.getConnection(), name,
					SlaveMBean.class, false);
			proxy.receive(msg);
			if (log.isInfoEnabled()) {
				log.info(mode + " " + msg);
			}
			client.close();
		} catch (IOException e) {
			// After either failure the method returns normally, so the window is still disposed by
			// widgetSelected.
			org.eclipse.core.runtime.Status report = new org.eclipse.core.runtime.Status(IStatus.ERROR, this.getClass().getSimpleName(), 0,
					"Cannot send message", e);
			org.eclipse.jface.dialogs.ErrorDialog.openError(getShell(), e.getClass().getSimpleName(), "Transmission failure", report);
			log.fatal(e);
		} catch (JMException e) {
			org.eclipse.core.runtime.Status report = new org.eclipse.core.runtime.Status(IStatus.ERROR, this.getClass().getSimpleName(), 0,
					"Cannot satisfy request", e);
			org.eclipse.jface.dialogs.ErrorDialog.openError(getShell(), e.getClass().getSimpleName(), "Remote Managment failure", report);
			log.fatal(e);
		} finally {
			if (client != null) {
				client.close();
			}
		}

		if (log.isInfoEnabled()) {
			log.info(mode + " " + msg);
		}
	}

	public final void widgetDefaultSelected(final SelectionEvent e) {
		//ignore
	}

	public final void widgetSelected(final SelectionEvent e) {

		try {
			switch (mode) {
			case REPLY:
				String userName = System.getProperty("user.name");
				// The outgoing message carries the local user name and this machine's network
				// address as its sender; it goes back to the sender of the message kept on the button.
				SlaveMessage respMsg = new SlaveMessage(userName, Network.getLocalAddress(),
						inputText.getText());
				sendMessage(respMsg, ((SlaveMessage) sendButton.getData()).getAddress());
				break;
	
			case SEND:
				List clients = null;
				for (Iterator i = clients.iterator(); i.hasNext();) {
					SlaveInfo slave = (SlaveInfo) i.next();
					userName = System.getProperty("user.name");
					respMsg = new SlaveMessage(userName, Network.getLocalAddress(), inputText.getText());
					sendMessage(respMsg, slave.getMachine().getAddress());
				}
				break;
			}
		} finally {
			// The window closes after every click, whether sending succeeded, failed or threw.
			getShell().dispose();
		}
	}

}
