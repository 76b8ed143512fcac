package com.alvilia.imogen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Main of a child JVM (see {@link ProgramRun}): runs the main of the command named by the first
 * argument with the other arguments, and prints a line "SHELL title" for each visible shell and
 * "TRAY tooltip" for each tray item that the command's SWT display shows, and "TAB title: tab" for
 * the selected tab of each tab folder in a visible shell, each once. It takes orders on its
 * standard input, one a line: "MENU a/b" selects the item a (or the item b of the submenu a) of a
 * popup menu, such as the tray menu; "TAB name", "PRESS text", "OPEN row" and "POPUP row" select a
 * tab, press a button, double-click or right-click the table row that shows row in a column, in the
 * visible shells; "TYPE text" fills the editable text fields; "FILE path" answers the open file
 * chooser; "DUMP" prints "TEXT title: text" for the labels, texts and buttons of the visible shells.
 * A selected menu item that is disabled prints "DISABLED item" instead.
 */
public final class WindowProbe {

    private static final Set<String> seen = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Throwable {
        Thread probe = new Thread(WindowProbe::watch, "Window probe");
        probe.setDaemon(true);
        probe.start();
        Thread orders = new Thread(WindowProbe::obey, "Window probe orders");
        orders.setDaemon(true);
        orders.start();
        Class.forName(args[0]).getMethod("main", String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    private static void watch() {
        while (true) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Display display = Display.findDisplay(thread);
                if (display != null && !display.isDisposed()) {
                    try {
                        display.asyncExec(() -> report(display));
                    } catch (RuntimeException disposed) {
                        // The display closed meanwhile.
                    }
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void report(Display display) {
        for (Shell shell : display.getShells())
            if (shell.isVisible()) {
                print("SHELL " + shell.getText());
                visit(shell, control -> {
                    if (control instanceof TabFolder && ((TabFolder) control).getSelectionIndex() >= 0)
                        print("TAB " + shell.getText() + ": " + ((TabFolder) control).getSelection()[0].getText());
                });
            }
        Tray tray = display.getSystemTray();
        if (tray != null)
            for (TrayItem item : tray.getItems())
                print("TRAY " + String.valueOf(item.getToolTipText()).replace('\n', ' '));
    }

    private static void print(String line) {
        if (seen.add(line))
            System.out.println(line);
    }

    private static void visit(Control control, java.util.function.Consumer<Control> action) {
        action.accept(control);
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                visit(child, action);
    }

    /** Carries out the orders read from standard input on the display of the command. */
    private static void obey() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String order; (order = in.readLine()) != null;) {
                String[] word = order.split(" ", 2);
                Display display = null;
                while (display == null || display.isDisposed()) {
                    for (Thread thread : Thread.getAllStackTraces().keySet())
                        if (Display.findDisplay(thread) != null)
                            display = Display.findDisplay(thread);
                    Thread.sleep(100);
                }
                Display shown = display;
                display.asyncExec(() -> obey(shown, word[0], word.length > 1 ? word[1] : ""));
            }
        } catch (Exception e) {
            System.out.println("ORDER FAILED " + e);
        }
    }

    private static void obey(Display display, String order, String name) {
        if (order.equals("FILE")) {
            choose(display, name);
            return;
        }
        Shell[] shells = display.getShells();
        // The newest shell first, so that a window's popup menu comes before the tray's.
        java.util.Collections.reverse(Arrays.asList(shells));
        for (Shell shell : shells) {
            if (order.equals("MENU")) {
                for (Menu menu : menus(shell))
                    if (select(menu, name.split("/")))
                        return;
            } else if (shell.isVisible()) {
                visit(shell, control -> {
                    if (order.equals("TAB") && control instanceof TabFolder)
                        for (TabItem item : ((TabFolder) control).getItems())
                            if (item.getText().equals(name)) {
                                ((TabFolder) control).setSelection(item);
                                Event event = new Event();
                                event.item = item;
                                control.notifyListeners(SWT.Selection, event);
                            }
                    if ((order.equals("OPEN") || order.equals("POPUP")) && control instanceof Table)
                        for (TableItem item : ((Table) control).getItems())
                            if (shows(item, name)) {
                                ((Table) control).setSelection(item);
                                Event event = new Event();
                                event.item = item;
                                control.notifyListeners(order.equals("OPEN") ? SWT.DefaultSelection : SWT.MenuDetect, event);
                            }
                    if (order.equals("TYPE") && control instanceof Text && ((Text) control).getEditable())
                        ((Text) control).setText(name);
                    if (order.equals("PRESS") && control instanceof Button && ((Button) control).getText().trim().equals(name))
                        control.notifyListeners(SWT.Selection, new Event());
                    if (order.equals("DUMP") && !control.isDisposed()) {
                        String text = control instanceof Label ? ((Label) control).getText()
                                    : control instanceof Text ? ((Text) control).getText()
                                    : control instanceof Button ? ((Button) control).getText() : null;
                        if (text != null && !text.isEmpty())
                            System.out.println("TEXT " + shell.getText() + ": " + text.replace('\n', ' '));
                    }
                });
            }
        }
        if (order.equals("MENU"))
            System.out.println("NO MENU ITEM " + name);
    }

    private static boolean shows(TableItem item, String text) {
        for (int column = 0; column < Math.max(1, item.getParent().getColumnCount()); column++)
            if (item.getText(column).equals(text))
                return true;
        return false;
    }

    /** The popup menus of a shell (SWT lists them in no public member). */
    private static Menu[] menus(Shell shell) {
        try {
            Field field = Decorations.class.getDeclaredField("menus");
            field.setAccessible(true);
            Menu[] menus = (Menu[]) field.get(shell);
            return menus == null ? new Menu[0] : Arrays.stream(menus).filter(m -> m != null && !m.isDisposed()).toArray(Menu[]::new);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean select(Menu menu, String[] path) {
        for (MenuItem item : menu.getItems()) {
            if (!item.getText().equals(path[0]))
                continue;
            if (path.length > 1)
                return item.getMenu() != null && select(item.getMenu(), Arrays.copyOfRange(path, 1, path.length));
            if (!item.isEnabled()) {
                System.out.println("DISABLED " + item.getText());
                return true;
            }
            if ((item.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0)
                item.setSelection(!item.getSelection());
            Event event = new Event();
            event.widget = item;
            item.notifyListeners(SWT.Selection, event);
            return true;
        }
        return false;
    }

    /**
     * Answers the open GTK file chooser (SWT's FileDialog, which no SWT member reaches) with the
     * path: selects it (or, for a new file, types its name in its folder), and a moment later, when the chooser has read its folder, presses Open.
     */
    private static void choose(Display display, String path) {
        long list = GTK.gtk_window_list_toplevels();
        for (int i = 0; i < OS.g_list_length(list); i++) {
            long window = OS.g_list_nth_data(list, i);
            if ("GtkFileChooserDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false))) {
                java.io.File file = new java.io.File(path);
                if (file.exists()) {
                    GTK3.gtk_file_chooser_set_uri(window, Converter.javaStringToCString(file.toURI().toString().replace("file:/", "file:///")));
                } else {
                    GTK3.gtk_file_chooser_set_current_folder_uri(window, Converter.javaStringToCString(file.getParentFile().toURI().toString().replace("file:/", "file:///")));
                    GTK.gtk_file_chooser_set_current_name(window, Converter.javaStringToCString(file.getName()));
                }
                display.timerExec(1500, () -> GTK3.gtk_window_activate_default(window));
                return;
            }
        }
        System.out.println("NO FILE CHOOSER");
    }
}
