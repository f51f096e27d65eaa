/*
 * Inflates fragment_exception without attaching it to the container and keeps its exception_view
 * child in exceptionView, which stays uninitialized until onCreateView has run.
 */
package com.galrenix.me.web

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrenix.me.R

class ExceptionFragment : Fragment() {

    lateinit var exceptionView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_exception, container, false)
        exceptionView = view.findViewById(R.id.exception_view)

        return view
    }

}
