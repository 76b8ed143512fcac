/*
 * Shows imogen domain objects in a bordered tree, supplying each element's children,
 * expandability, icon and text. Children come from Browsable.browse with the session given at
 * construction, collected in a NonNullList so null entries are dropped. Icons come from imageMap,
 * which starts with one image per known domain class name plus the keys executable, default and
 * warning. The map keeps growing during icon lookups as per-class and per-extension results are
 * cached.
 */
package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Metrics;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Resource;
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
import com.alvilia.imogen.functions.PropertyMap;
import com.alvilia.imogen.ui.ContextMenuListener;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.collect.PathUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.a.a.a.K;
import org.a.a.a.aQ;
import org.a.a.a.as;
import org.a.a.a.bh;
import org.a.a.a.bp;
import org.a.a.a.s;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

/**
 * An expando-tree view on a particular item in the imogen domain.
 *
 */
public final class ObjectTreeViewer extends as implements
		bp,
		s {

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
		// Keys are fully qualified class names so that b_ can match element.getClass().getName()
		// and the names of its superclasses.
		this.imageMap.put(BuildTool.class.getName(),
				Images.get("wrench.png"));
		this.imageMap.put(ToolSet.class.getName(),
				Images.get("folder_wrench.png"));
		this.imageMap.put(ToolPackage.class.getName(),
				Images.get("folder_wrench.png"));
		this.imageMap.put(Tool.class.getName(),
				Images.get("application.png"));
		this.imageMap.put(StepList.class.getName(),
				Images.get("application_cascade.png"));
		this.imageMap.put(Job.class.getName(),
				Images.get("cog.png"));
		this.imageMap.put(JobList.class.getName(),
				Images.get("cog.png"));
		this.imageMap.put(Resource.class.getName(),
				Images.get("page_white_text.png"));
		this.imageMap.put(ToolStep.class.getName(),
				Images.get("star.png"));
		this.imageMap.put(RuleList.class.getName(),
				Images.get("folder_star.png"));
		this.imageMap.put(Target.class.getName(),
				Images.get("lightbulb.png"));
		this.imageMap.put(Project.class.getName(),
				Images.get("folder_lightbulb.png"));
		this.imageMap.put(Configuration.class.getName(),
				Images.get("page_white_wrench.png"));
		this.imageMap.put(ConfigurationMap.class.getName(),
				Images.get("folder_wrench.png"));
		this.imageMap.put(Settings.class.getName(),
				Images.get("sum.png"));
		this.imageMap.put(PropertyMap.class.getName(),
				Images.get("sum.png"));
		this.imageMap.put(Workspace.class.getName(),
				Images.get("database_gear.png"));
		this.imageMap.put(FolderTree.class.getName(),
				Images.get("folder.png"));
		this.imageMap.put(FolderNode.class.getName(),
				Images.get("folder.png"));
		this.imageMap.put(XmlElement.class.getName(),
				Images.get("page_white_code.png"));
		// Picked once from Platform.isWindows(); b_ uses it for labels ending in exe, bat, com or
		// dll.
		this.imageMap.put("executable", Images.get(Platform.isWindows()
				? "application_xp_terminal.png" : "application_osx_terminal.png"));
		this.imageMap.put("default", Images.get("bullet_green.png"));
		this.imageMap.put("warning", Images.get("error.png"));
		this.a((K) this);
		this.a((bh) this);
		new ContextMenuListener(this);
	}

	public final void a_() {
	}

	public final void a_(Object element) {
	}

	/**
	 * Lets a Browsable parent browse into a NonNullList with this viewer's session; any other
	 * parent yields an empty array.
	 */
	public final Object[] a(Object parent) {
		List list = new NonNullList(this);
		if (parent instanceof Browsable) {
			try {
				((Browsable) parent).browse(this.project, list);
			} catch (Exception x) {
				// The exception is only printed, and whatever was added before it is still
				// returned, so one failing node does not stop the tree from showing.
				x.printStackTrace();
			}
		}
		return list.toArray();
	}

	public final Object c_(Object parent) {
		return null;
	}

	/**
	 * An empty NamedCollection reports false even though it is Browsable; any other Browsable
	 * reports true without being browsed, so it may expand to nothing.
	 */
	public final boolean d_(Object target) {
		if (target instanceof NamedCollection) {
			if (((NamedCollection) target).isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		return target instanceof Browsable;
	}

	public final Object[] d(Object parent) {
		return this.a(parent);
	}

	/**
	 * Chooses the icon three ways: Metrics by the extension of getLabel(), a non-empty
	 * NamedCollection by recursing on its first element, and anything else by class name up the
	 * superclass chain; a null element gets the warning image.
	 */
	public final Image b_(Object element) {
		Image result = null;
		if (element != null) {
			Class c = element.getClass();
			if (element instanceof Metrics) {
				String dn = PathUtils.extensionOf(((Metrics) element).getLabel());
				// Compared ignoring case, so a label like setup.EXE also gets the executable icon.
				boolean exec = dn.equalsIgnoreCase("exe") || dn.equalsIgnoreCase("bat")
						|| dn.equalsIgnoreCase("com") || dn.equalsIgnoreCase("dll");
				if (exec) {
					result = ((Image) this.imageMap.get("executable"));
				} else {
					// icons of other file types are looked up once and cached
					String key = "ext:" + dn;
					// A missing key and a stored null both return null here, so a lookup that
					// found nothing is repeated on the next call.
					result = (Image) this.imageMap.get(key);
					if (result == null) {
						Program p = Program.findProgram(dn);
						if (p != null) {
							ImageData id = p.getImageData();
							org.a.a.b.s swtImageMap = org.a.a.b.s.a(id);
							if (swtImageMap.a() != null) {
								result = swtImageMap.c();
							}
						}
						if (result == null) {
							// Only the element's exact class name is tried on this path, not its
							// superclasses.
							result = (Image) this.imageMap.get(c.getName());
						}
						this.imageMap.put(key, result);
					}
				}
			} else if ((element instanceof NamedCollection)
					&& !((NamedCollection) element).isEmpty()) {
				Object firstChild = ((NamedCollection) element).getFirst();
				// If getFirst returns null, the recursion yields the warning image.
				result = this.b_(firstChild);
			} else {
				// walk up the class hierarchy until an image is found
				do {
					result = (Image) this.imageMap.get(c.getName());
					if (result == null) {
						c = c.getSuperclass();
					}
				} while ((result == null) && (c != null) && (c != Object.class));
				if (result == null) {
					result = (Image) this.imageMap.get("default");
				}
				// Caches a result found on a superclass or the default under the element's own
				// class name; for example, a Tool subclass without its own entry gets
				// application.png stored under its name, so the next lookup hits at once.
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
	 * Uses the element's toString; a null toString gives a marker naming the class, and a null
	 * element gives (null).
	 */
	public final String e(Object element) {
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

	public final void a(aQ labelEvent) {
	}

	public final void b(aQ changeEvent) {
	}
}
