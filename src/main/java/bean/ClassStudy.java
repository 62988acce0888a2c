/*
 * Holds a list of MyPlan entries in its field data.
 */
package bean;

import java.util.List;

/* 一次训练的动作列表 */
public class ClassStudy {
	private List<MyPlan> data;

	public List<MyPlan> getData() {
		return data;
	}
}
