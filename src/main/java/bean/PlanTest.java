/*
 * Holds a list of Test entries in its field data.
 */
package bean;

import java.util.List;

/* 计划结束后的阶段测试 */
public class PlanTest {
	private List<Test> data;

	public List<Test> getData() {
		return data;
	}
}
