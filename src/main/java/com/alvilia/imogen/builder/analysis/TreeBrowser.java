/*
 * Shows a lazily expanded tree of Browsable objects. The viewer is its own content and label
 * provider, and it asks each element to browse its children through the shared BuildManager only
 * when a node is opened. Icons come from a map keyed by class name, filled with fixed images at
 * construction and extended at run time as a cache for subclasses and file extensions. Images made
 * from OS program data are kept in a separate list so dispose can free them and drop them from the
 * map.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.Options2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.RuleList;
import com.alvilia.imogen.Settings;
import com.alvilia.imogen.Step;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ToolSet;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.JobGroup;
import com.alvilia.imogen.ui.ContextMenuHandler;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.error.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alvilia.util.FileUtil;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * Expandable graph hierarchy browser.
 * 
 * @see Browsable 
 */
public final class TreeBrowser extends TreeViewer implements ITreeContentProvider, ILabelProvider {

    private Map icons;

    /**
     * Images created from OS program data; owned by this browser and disposed with it.
     */
    private final List osImages = new ArrayList();

    private BuildManager context;

    public TreeBrowser(final BuildRunner runner, final Composite drawtarget) {

        super(drawtarget, SWT.BORDER);

        // The runner serves as the BuildManager passed to every browse call, so children are
        // computed against it.
        context = runner;
        icons = new HashMap();

        // init

        icons.put(Tool.class.getName(), Images.loadImage("wrench.png"));
        icons.put(ToolSet.class.getName(), Images.loadImage("folder_wrench.png"));
        icons.put(Environment.class.getName(), Images.loadImage("folder_wrench.png"));
        icons.put(Command.class.getName(), Images.loadImage("application.png"));
        icons.put(CommandList.class.getName(), Images.loadImage("application_cascade.png"));
        icons.put(BuildJob.class.getName(), Images.loadImage("cog.png"));
        icons.put(JobGroup.class.getName(), Images.loadImage("cog.png"));
        icons.put(BuildFile.class.getName(), Images.loadImage("page_white_text.png"));
        icons.put(Step.class.getName(), Images.loadImage("star.png"));
        icons.put(RuleList.class.getName(), Images.loadImage("folder_star.png"));
        icons.put(Target.class.getName(), Images.loadImage("lightbulb.png"));
        icons.put(Project.class.getName(), Images.loadImage("folder_lightbulb.png"));
        icons.put(Configuration.class.getName(), Images.loadImage("page_white_wrench.png"));
        icons.put(ConfigurationMap.class.getName(), Images.loadImage("folder_wrench.png"));
        icons.put(Settings.class.getName(), Images.loadImage("sum.png"));
        icons.put(Variables.class.getName(), Images.loadImage("sum.png"));
        icons.put(Workspace.class.getName(), Images.loadImage("database_gear.png"));
        icons.put(FileBrowserRoot.class.getName(), Images.loadImage("folder.png"));
        icons.put(FileFolder.class.getName(), Images.loadImage("folder.png"));
        icons.put(XmlElement.class.getName(), Images.loadImage("page_white_code.png"));

        // A single executable icon is chosen by platform: Windows gets the XP terminal image,
        // other platforms the OS X one.
        icons.put("executable", Images.loadImage(Platform.isWin32() ? "application_xp_terminal.png" : "application_osx_terminal.png"));
        icons.put("default", Images.loadImage("bullet_green.png"));
        icons.put("warning", Images.loadImage("error.png"));

        // The viewer answers its own content and label queries, so getChildren and getImage below
        // drive what the tree shows.
        setContentProvider((IContentProvider) this);
        setLabelProvider((IBaseLabelProvider) this);

        new ContextMenuHandler(this);
    }

    public void dispose() {
        // Map entries holding OS images are dropped first, so the icon cache never hands out an
        // image after it is disposed; fixed images from Images.loadImage are not disposed here.
        icons.values().removeAll(osImages);
        for (Iterator it = osImages.iterator(); it.hasNext();) {
            ((Image) it.next()).dispose();
        }
        osImages.clear();
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        
    }

    public Object[] getChildren(Object obj) {

        // NonNullList discards null children, so a browse that adds null does not create empty
        // rows.
        final List buffer = new NonNullList(this);

        if (obj instanceof Browsable) {
            // A failing browse is printed, and whatever children were added before the failure are
            // still shown.
            try {
                ((Browsable) obj).browse(context, buffer);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return buffer.toArray();
    }

    public Object getParent(Object obj) {

        return null;
    }

    public boolean hasChildren(Object obj) {

        // Collections report children only when non-empty, so an empty collection shows no expand
        // arrow; any other Browsable always reports children, even if browsing later yields none.
        if (obj instanceof NodeCollection) {
            final NodeCollection collection = (NodeCollection) obj;
            if (collection.isEmpty()) {
                return false;
            }
            return true;
        } else if (obj instanceof Browsable) {
            return true;
        }

        return false;
    }

    public Object[] getElements(Object element) {

        // Top-level rows are computed exactly like the children of the input object.
        return getChildren(element);
    }

    public Image getImage(Object obj) {
        
        if (obj != null) {

            // get icon that matches exactly, or inherited from a superclass,
            
            Class cls = obj.getClass();
            Image img = null;

            // Options2 elements get their icon from the extension of getName, not from their
            // class.
            if (obj instanceof Options2) {
                // The extensions exe, bat, com and dll, in any letter case, all map to the
                // executable icon.
                String ext = FileUtil.extension(((Options2) obj).getName());
                if (ext.equalsIgnoreCase("exe")
                        || ext.equalsIgnoreCase("bat")
                        || ext.equalsIgnoreCase("com")
                        || ext.equalsIgnoreCase("dll")) {
                    return (Image) icons.get("executable");
                } else {
                    // extensions like '.c','.cpp' etc. can map to lots of different icons. We use
                    // the generic 'program file' icon from the OS.
                    final String cacheKey = "ext:" + ext;
                    // Each extension is resolved once and stored under ext:<extension>, so later
                    // calls for the same extension return the cached result.
                    img = (Image) icons.get(cacheKey);
                    if (img == null) {
                        // On a miss, the OS program registered for the extension supplies the
                        // image; the new Image is recorded in osImages because this browser must
                        // dispose it.
                        Program pgm = Program.findProgram(ext);
                        org.eclipse.jface.resource.ImageDescriptor id;
                        if (pgm != null && (id = org.eclipse.jface.resource.ImageDescriptor.createFromImageData(pgm.getImageData())).getImageData() != null) {
                            img = id.createImage();
                            osImages.add(img);
                        }
                        // With no usable OS image, this falls back to the icon mapped for the
                        // element's exact class name, without the superclass walk used below.
                        if (img == null) {
                            img = (Image) icons.get(cls.getName());
                        }
                        icons.put(cacheKey, img);
                    }
                    return img;
                }
            } else if (obj instanceof NodeCollection && !((NodeCollection) obj).isEmpty()) {
                NodeCollection coll = (NodeCollection) obj;
                // A non-empty collection borrows the icon of its first element, resolved
                // recursively by the same rules.
                return getImage(coll.first());
            } else {
                // Walks up the superclass chain (interfaces are not consulted) until a class name
                // has an icon; for example if class B has no entry and its superclass A does, the
                // first pass misses on B, cls becomes A, and A's icon is used.
                do {
                    if ((img = (Image) icons.get(cls.getName())) == null) {
                        cls = cls.getSuperclass();
                    }
                } while (img == null && cls != null && cls != Object.class);
           
                // Reaching Object, or a null superclass, without a match yields the default bullet
                // icon.
                if(img == null) img = (Image) icons.get("default");
                // cls differs from the element's class only when the walk moved up, so the result
                // is cached under the element's own class name and later lookups for it hit on the
                // first pass.
                if(cls != obj.getClass()) {
                    icons.put(obj.getClass().getName(), img);
                }
                
                return img;
            }
        }
        // A null element gets the warning icon.
        return (Image) icons.get("warning");
    }

    public String getText(Object obj) {

        if (obj != null) {
            String str = obj.toString();
            if (str != null) {
                return str;
            } else {
                // A toString that returns null is labelled with the element's class so the element
                // can still be identified in the tree.
                return "null: " + obj.getClass() + ".toString()";
            }
        }

        return "(null)";
    }

    public void addListener(ILabelProviderListener treeNode) {

    }

    public void removeListener(ILabelProviderListener treeNode) {

    }

    /**
     * Returning false means a property change never triggers a relabel; labels change only on a
     * refresh.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }
}
