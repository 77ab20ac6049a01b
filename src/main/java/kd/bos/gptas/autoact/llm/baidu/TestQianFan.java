/*
 * Holds an empty main method, so running this class does nothing.
 */
package kd.bos.gptas.autoact.llm.baidu;

public class TestQianFan {

    public static void main(String[] args) {
    }
}
