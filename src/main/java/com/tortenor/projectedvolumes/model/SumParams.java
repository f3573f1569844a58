/*
 * Mutable holder of a name, a list of input tag paths and one output path.
 */
package com.tortenor.projectedvolumes.model;

import java.util.ArrayList;
import java.util.List;

public class SumParams {

    public String name = "";
    public List<String> inputTagPaths = new ArrayList<>();
    public String outputTagPath = "";

}
