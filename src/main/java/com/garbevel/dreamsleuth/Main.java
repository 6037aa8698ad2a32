/*
 * Entry activity that adds nothing to the LoaderActivity it extends.
 */
package com.garbevel.dreamsleuth;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
