package com.prisafen.lightlogic.model;

import java.util.ArrayList;
import java.util.List;

import com.prisafen.lightlogic.json.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model of one project; recordId is the key used to match re-parsed JSON against earlier
 * instances.
 */
public class Project {

	public String name;
	public String description;
	public List<Site> sites;
	public Integer recordId = 0;

	/**
	 * Parses a JSONArray object containing several elements, each of which is a JSONObject
	 * representing a Project.
	 * 
	 * @param oldData
	 *            if not null, pass the previously-parsed projects, which will be re-used if
	 *            possible
	 * @param jsonArrayProjects
	 *            a JSONArray assumed to contain only Project objects
	 * @return the parsed projects
	 */
	public static List<Project> parseProjects(List<Project> oldData, JSONArray jsonArrayProjects) {
		// A fresh list is built on each call, so old projects whose Id no longer appears are not
		// carried over.
		List<Project> projects = new ArrayList<Project>();

		// process each JSONObject, which is a Project object
		for (int projectX = 0; projectX < jsonArrayProjects.length(); projectX++) {
			JSONObject jsonObjectProject = JsonUtils.getJsonObject(jsonArrayProjects, projectX);
			// A null element ends the loop, so every later element is ignored as well.
			if (jsonObjectProject == null)
				break;
			Integer tempProjectId = JsonUtils.getInteger(jsonObjectProject, "Id");

			// this may be an update of a previously-parsed Project, so look for a previous one
			Project project = null;
			if (oldData != null) {
				for (Project tempProject : oldData) {
					// Two null Ids count as a match. A reused Project keeps its sites, which this
					// method never sets.
					if (tempProject.recordId == null ? tempProjectId == null : tempProject.recordId.equals(tempProjectId)) {
						project = tempProject;
						break;
					}
				}
			}
			if (project == null)
				project = new Project();

			// read fields which correspond directly to Project object members
			project.recordId = tempProjectId;
			project.description = JsonUtils.getString(jsonObjectProject, "Description");
			project.name = JsonUtils.getString(jsonObjectProject, "Name");
			projects.add(project);
		}

		return projects;
	}

}
