package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Metrics;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.RuleList;
import com.alvilia.imogen.Settings;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ToolSet;
import com.alvilia.imogen.ToolStep;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.ui.ContextMenuListener;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.collect.PathUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * An expando-tree view on a particular item in the imogen domain.
 *
 */
public final class ObjectTreeViewer extends TreeViewer implements
		ITreeContentProvider,
		ILabelProvider {

	/** The build session for this session. */
	private BuildSession project;

	/** A map of objects to images. */
	private Map imageMap;

	/**
	 * Instantiates a new object tree viewer.
	 * 
	 * @param builder
	 *            the builder
	 * @param parent
	 *            the parent
	 */
	public ObjectTreeViewer(Builder builder, Composite parent) {
		super(parent, SWT.BORDER);
		this.project = builder;
		this.imageMap = new HashMap();
		this.imageMap.put(BuildTool.class.getName(),
				Images.loadImage("wrench.png"));
		this.imageMap.put(ToolSet.class.getName(),
				Images.loadImage("folder_wrench.png"));
		this.imageMap.put(ToolPackage.class.getName(),
				Images.loadImage("folder_wrench.png"));
		this.imageMap.put(Tool.class.getName(),
				Images.loadImage("application.png"));
		this.imageMap.put(StepList.class.getName(),
				Images.loadImage("application_cascade.png"));
		this.imageMap.put(Job.class.getName(),
				Images.loadImage("cog.png"));
		this.imageMap.put(JobList.class.getName(),
				Images.loadImage("cog.png"));
		this.imageMap.put(BuildFile.class.getName(),
				Images.loadImage("page_white_text.png"));
		this.imageMap.put(ToolStep.class.getName(),
				Images.loadImage("star.png"));
		this.imageMap.put(RuleList.class.getName(),
				Images.loadImage("folder_star.png"));
		this.imageMap.put(Target.class.getName(),
				Images.loadImage("lightbulb.png"));
		this.imageMap.put(Project.class.getName(),
				Images.loadImage("folder_lightbulb.png"));
		this.imageMap.put(Configuration.class.getName(),
				Images.loadImage("page_white_wrench.png"));
		this.imageMap.put(ConfigurationMap.class.getName(),
				Images.loadImage("folder_wrench.png"));
		this.imageMap.put(Settings.class.getName(),
				Images.loadImage("sum.png"));
		this.imageMap.put(Variables.class.getName(),
				Images.loadImage("sum.png"));
		this.imageMap.put(Workspace.class.getName(),
				Images.loadImage("database_gear.png"));
		this.imageMap.put(FolderTree.class.getName(),
				Images.loadImage("folder.png"));
		this.imageMap.put(FolderNode.class.getName(),
				Images.loadImage("folder.png"));
		this.imageMap.put(XmlElement.class.getName(),
				Images.loadImage("page_white_code.png"));
		// Windows gets a different terminal icon from every other platform.
		this.imageMap.put("executable", Images.loadImage(Platform.isWindows()
				? "application_xp_terminal.png" : "application_osx_terminal.png"));
		this.imageMap.put("default", Images.loadImage("bullet_green.png"));
		this.imageMap.put("warning", Images.loadImage("error.png"));
		this.setContentProvider((IContentProvider) this);
		this.setLabelProvider((IBaseLabelProvider) this);
		new ContextMenuListener(this);
	}

	public final void dispose() {
	}

	public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object element) {
	}

	/**
	 * Children of any node. A non-Browsable parent has none. If browse throws, the trace is
	 * printed and whatever it added before failing is still shown.
	 */
	public final Object[] getChildren(Object parent) {
		List list = new NonNullList(this);
		if (parent instanceof Browsable) {
			try {
				((Browsable) parent).browse(this.project, list);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return list.toArray();
	}

	public final Object getParent(Object parent) {
		return null;
	}

	public final boolean hasChildren(Object target) {
		// A NamedCollection is tested first, so an empty one is never expandable, even if it is
		// also Browsable.
		if (target instanceof NamedCollection) {
			if (((NamedCollection) target).isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		return target instanceof Browsable;
	}

	public final Object[] getElements(Object parent) {
		return this.getChildren(parent);
	}

	/**
	 * Picks the icon for a node. A null element gets the warning icon. Other lookups go through
	 * imageMap, and results are stored back into it.
	 */
	public final Image getImage(Object element) {
		Image result = null;
		if (element != null) {
			Class c = element.getClass();
			if (element instanceof Metrics) {
				String dn = PathUtils.extensionOf(((Metrics) element).getLabel());
				// Matching ignores case, so "setup.EXE" and "run.bat" both get the terminal icon.
				boolean exec = dn.equalsIgnoreCase("exe") || dn.equalsIgnoreCase("bat")
						|| dn.equalsIgnoreCase("com") || dn.equalsIgnoreCase("dll");
				if (exec) {
					result = ((Image) this.imageMap.get("executable"));
				} else {
					// icons of other file types are looked up once and cached
					String key = "ext:" + dn;
					result = (Image) this.imageMap.get(key);
					if (result == null) {
						Program p = Program.findProgram(dn);
						if (p != null) {
							ImageData id = p.getImageData();
							org.eclipse.jface.resource.ImageDescriptor swtImageMap = org.eclipse.jface.resource.ImageDescriptor.createFromImageData(id);
							if (swtImageMap.getImageData() != null) {
								result = swtImageMap.createImage();
							}
						}
						// When no program or icon is known for the extension, the icon registered
						// for the element's exact class is used, with no walk up its superclasses.
						if (result == null) {
							result = (Image) this.imageMap.get(c.getName());
						}
						this.imageMap.put(key, result);
					}
				}
			} else if ((element instanceof NamedCollection)
					&& !((NamedCollection) element).isEmpty()) {
				// A non-empty collection borrows the icon of its first child, resolved by this
				// same method.
				Object firstChild = ((NamedCollection) element).getFirst();
				result = this.getImage(firstChild);
			} else {
				// walk up the class hierarchy until an image is found
				do {
					result = (Image) this.imageMap.get(c.getName());
					if (result == null) {
						c = c.getSuperclass();
					}
				} while ((result == null) && (c != null) && (c != Object.class));
				// The walk stops before Object, so classes with no registered ancestor get the
				// default icon.
				if (result == null) {
					result = (Image) this.imageMap.get("default");
				}
				// The result found through a superclass (or the default) is stored under the
				// concrete class name, so the next lookup for that class needs only one map
				// access.
				if (c != element.getClass()) {
					this.imageMap.put(element.getClass().getName(), result);
				}
			}
		} else {
			result = (Image) this.imageMap.get("warning");
		}
		return result;
	}

	/**
	 * Label text for a node. Never returns null: a null element gives "(null)", and a null
	 * toString gives a note naming the class.
	 */
	public final String getText(Object element) {
		String text = null;
		if (element != null) {
			text = element.toString();
			if (text != null) {
				return text;
			}
			return "null: " + element.getClass() + ".toString()";
		}
		return "(null)";
	}

	public final void addListener(ILabelProviderListener labelEvent) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}
	public final void removeListener(ILabelProviderListener changeEvent) {
	}
}
