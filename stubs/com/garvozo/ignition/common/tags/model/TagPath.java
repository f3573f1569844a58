/* Stand-in of the gateway host: the path of a tag; its text form is "[provider]path". */
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.Path;

public interface TagPath extends Path {
}
