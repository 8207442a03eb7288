// Stand-in for the host platform's FilterCondition (signatures only until its issue gives it behaviour).
package kd.bos.entity.filter;

public class FilterCondition {
}
